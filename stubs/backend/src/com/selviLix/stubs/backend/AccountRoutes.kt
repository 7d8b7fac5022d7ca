package com.selviLix.stubs.backend

import com.google.gson.JsonObject
import java.time.Instant

/**
 * Stand-in back end: the user's payout accounts (payment methods) and active subscription on the
 * v2 service, `https://api.charging.example/v2/` (REVOSService). An account is kept with the stage
 * it was added under; deleting one marks it DELETED. No money moves: there is no payment provider
 * behind these calls.
 */
fun installAccountRoutes(backEnd: BackEnd) {
    val store = backEnd.store
    val routes = ChargerRoutes(store)
    backEnd.service("api.charging.example").apply {
        post("v2/user/paymentmethod") { routes.session(it) { user, request -> addAccount(store, user, request) } }
        get("v2/user/paymentmethod") { request ->
            routes.session(request) { user, _ ->
                val stage = request.query["stage"]
                val accounts = store.paymentMethods.filter { it.get("userId").asString == user.id }
                    .filter { stage == null || it.get("stage").asString == stage }
                    .map { it.deepCopy().apply { remove("userId") } }
                reply(200, "${accounts.size} accounts", "data" to accounts)
            }
        }
        delete("v2/user/paymentmethod/{ID}") { request ->
            routes.session(request) { user, _ ->
                val account = store.paymentMethods.find {
                    it.get("id").asString == request.params["ID"] && it.get("userId").asString == user.id
                } ?: return@session reply(404, "Payment method not found")
                account.addProperty("status", "DELETED")
                account.addProperty("updatedAt", Instant.now().toString())
                reply(200, "Payment method deleted", "data" to account.deepCopy().apply { remove("userId") })
            }
        }
        get("v2/user/subscriptions") { request ->
            routes.session(request) { user, _ ->
                reply(200, "Active subscription", "data" to store.subscriptions.find { it.get("userId")?.asString == user.id }?.deepCopy()?.apply { remove("userId") })
            }
        }
    }
}

/** A bank account needs a holder name, an account number and an IFSC of 4 letters, 0 and 6 more. */
private fun addAccount(store: Store, user: Store.User, request: Request): Reply {
    val name = request.field("name") ?: return reply(400, "name is required")
    val bankAccount = request.field("bankAccount")?.takeIf { it.all(Char::isDigit) }
        ?: return reply(400, "bankAccount must be digits")
    val ifsc = request.field("ifsc")?.uppercase()?.takeIf { Regex("[A-Z]{4}0[A-Z0-9]{6}").matches(it) }
        ?: return reply(400, "ifsc is not valid")
    val now = Instant.now().toString()
    val contact = JsonObject().apply {
        addProperty("id", store.newId("contact")); addProperty("name", name)
        listOf("phone", "email", "address1", "address2", "city", "state", "pincode", "panNo", "aadharNo", "gstin")
            .forEach { addProperty(it, request.body.get(it)?.takeUnless { v -> v.isJsonNull }?.asString.orEmpty()) }
        addProperty("createdAt", now); addProperty("updatedAt", now)
    }
    val bank = json("id" to store.newId("bank"), "bankName" to request.field("bankName"), "bankAccount" to bankAccount,
        "accountHolder" to (request.field("accountHolder") ?: name), "ifsc" to ifsc, "createdAt" to now, "updatedAt" to now)
    val account = json("id" to store.newId("pm"), "userId" to user.id, "stage" to (request.field("stage") ?: "PROD"),
        "name" to name, "vendorId" to "vendor-${user.id}", "service" to "PAYOUT", "status" to "ACTIVE", "type" to "BANK_ACCOUNT",
        "address" to listOfNotNull(request.field("address1"), request.field("city")).joinToString(", "),
        "createdAt" to now, "updatedAt" to now, "bankDetails" to bank, "contactInfo" to contact)
    store.paymentMethods.add(account)
    return reply(201, "Payment method added", "data" to account.deepCopy().apply { remove("userId") })
}
