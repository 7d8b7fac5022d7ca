/*
 * Registers the wallet handlers on the wallet host. Each goes through customer, which runs
 * AuthRoutes' session check and requires the customerId query to equal the signed-in user; most
 * also go through wallet, which adds that user's Store.wallets entry or answers 404. The balance
 * is the walletBalance field of that shared wallet JSON, and each debit, credit or refund also
 * appends a record through transaction to Store.walletTransactions. A top-up keeps a copy of its
 * order, tagged walletOf, in Store.walletOrders; orderStatus looks it up there, and settleOrder
 * credits it once, since a second call on a "Success" order returns early.
 */
package com.selviLix.stubs.backend

import com.google.gson.JsonObject
import java.time.Instant

/**
 * Stand-in back end: the wallet service, `https://wallet.service.example/v1/` (RevosWalletService).
 * Each user (the `customerId`, who must be the signed-in user) has at most one wallet: create it,
 * read its balance and transactions, pay from it (refused when the balance is too low), and ask for a
 * refund of a booking or a withdrawal. Adding money is a payment stand-in: it makes an order that
 * stays unpaid ("ACTIVE") until a test settles it with [settleOrder]; only then is the wallet credited.
 */
fun installWalletRoutes(backEnd: BackEnd) {
    val store = backEnd.store
    val auth = AuthRoutes(store)
    backEnd.service("wallet.service.example").apply {
        post("v1/wallet/createWallet") { request ->
            customer(auth, request) { user ->
                if (store.wallets.containsKey(user.id)) return@customer reply(409, "Wallet already exists")
                val wallet = json("customerId" to user.id, "id" to store.newId("wallet"), "_id" to store.newId("wallet-doc"),
                    "timestamp" to Instant.now().toString(), "__v" to 0, "walletBalance" to 0.0)
                store.wallets[user.id] = wallet
                Reply(200, json("status" to 201, "message" to "Wallet created", "details" to wallet, "traceid" to store.newId("trace")))
            }
        }
        // Status 400 means "no wallet" to the app.
        get("v1/wallet/getWallet") { request ->
            customer(auth, request) { user ->
                val wallet = store.wallets[user.id] ?: return@customer reply(400, "No wallet found")
                reply(200, "Wallet found", "data" to wallet)
            }
        }
        get("v1/wallet/getTransactions") { request ->
            customer(auth, request) { user ->
                val mine = store.walletTransactions.filter { it.get("customerId").asString == user.id }
                reply(200, "${mine.size} transactions", "data" to json("transactions" to mine))
            }
        }
        post("v1/wallet/add") { request ->
            wallet(store, auth, request) { user, wallet ->
                val amount = request.query["amount"]?.toIntOrNull()?.takeIf { it > 0 } ?: return@wallet reply(400, "amount must be positive")
                val orderId = store.newId("order")
                val order = json(
                    "cf_order_id" to orderId.substringAfterLast('-').toInt(), "created_at" to Instant.now().toString(),
                    "customer_details" to json("customer_email" to request.query["customerEmail"], "customer_id" to user.id,
                        "customer_name" to request.query["customerName"], "customer_phone" to request.query["customerPhone"]),
                    "entity" to "order", "order_amount" to amount, "order_currency" to "INR",
                    "order_expiry_time" to Instant.now().plusSeconds(1800).toString(), "order_id" to orderId,
                    "order_meta" to json("notify_url" to "", "payment_methods" to "", "return_url" to ""),
                    "order_note" to "Wallet top-up", "order_splits" to emptyList<String>(), "order_status" to "ACTIVE",
                    "order_tags" to "", "order_token" to "order-token-$orderId", "payment_link" to "https://pay.example/$orderId",
                    "payments" to json("url" to ""), "refunds" to json("url" to ""), "settlements" to json("url" to "")
                )
                store.walletOrders[orderId] = order.deepCopy().apply { addProperty("walletOf", wallet.get("customerId").asString) }
                Reply(200, json("status" to 201, "message" to "Order created", "data" to order,
                    "payments_link" to order.get("payment_link").asString, "traceId" to store.newId("trace")))
            }
        }
        get("v1/wallet/orderStatus") { request ->
            wallet(store, auth, request) { _, wallet ->
                val order = store.walletOrders[request.query["orderId"]]?.takeIf { it.get("walletOf").asString == wallet.get("customerId").asString }
                    ?: return@wallet reply(404, "Order not found")
                Reply(200, json("status" to 201, "message" to "Order " + order.get("order_status").asString,
                    "orderData" to order, "walletData" to wallet, "traceId" to store.newId("trace")))
            }
        }
        // Pays `amount` from the wallet for the charger named in the body.
        post("v1/wallet/useWallet") { request ->
            wallet(store, auth, request) { user, wallet ->
                val amount = request.query["amount"]?.toIntOrNull()?.takeIf { it >= 0 } ?: return@wallet reply(400, "amount is required")
                if (wallet.get("walletBalance").asDouble < amount) return@wallet reply(400, "Insufficient balance in wallet")
                val transaction = transaction(store, user.id, amount, "DEBIT", "BOOKING").apply {
                    addProperty("chargerId", request.field("chargerId"))
                }
                wallet.addProperty("walletBalance", wallet.get("walletBalance").asDouble - amount)
                reply(200, "Amount debited", "data" to json("transcationId" to transaction.get("id").asString))
            }
        }
        // A refund of at most what the user's own booking cost; it waits for review.
        post("v1/wallet/createRefundRequest") { request ->
            wallet(store, auth, request) { user, _ ->
                val booking = store.bookings[request.query["bookingId"]]?.takeIf { it.get("userId").asString == user.id }
                    ?: return@wallet reply(404, "Booking not found")
                val amount = request.query["amount"]?.toIntOrNull() ?: return@wallet reply(400, "amount is required")
                if (amount <= 0 || amount > booking.get("amount").asDouble) return@wallet reply(400, "Refund exceeds the booking amount")
                val transaction = transaction(store, user.id, amount, "REFUND", "BOOKING").apply {
                    addProperty("status", "PENDING"); addProperty("refundId", store.newId("refund"))
                }
                store.walletRequests.add(json("type" to "REFUND", "customerId" to user.id, "bookingId" to booking.get("bookingId").asString,
                    "amount" to amount, "remark" to request.query["remark"], "id" to transaction.get("refundId").asString))
                reply(200, "Refund requested", "data" to json("_id" to transaction.get("refundId").asString,
                    "transcationId" to transaction.get("id").asString))
            }
        }
        // A withdrawal of at most the balance; the money is held back from the balance.
        post("v1/wallet/createWithdrawalRequest") { request ->
            wallet(store, auth, request) { user, wallet ->
                val amount = request.query["amount"]?.toIntOrNull()?.takeIf { it > 0 } ?: return@wallet reply(400, "amount must be positive")
                if (wallet.get("walletBalance").asDouble < amount) return@wallet reply(400, "Insufficient balance in wallet")
                wallet.addProperty("walletBalance", wallet.get("walletBalance").asDouble - amount)
                val request1 = json("amount" to amount.toString(), "customerId" to user.id, "id" to store.newId("withdrawal"),
                    "status" to "PENDING", "timestamp" to Instant.now().toString(), "type" to "WITHDRAWAL")
                store.walletRequests.add(request1)
                transaction(store, user.id, amount, "DEBIT", "WITHDRAWAL").addProperty("withdrawalId", request1.get("id").asString)
                val mine = store.walletRequests.filter { it.get("type").asString == "WITHDRAWAL" && it.get("customerId").asString == user.id }
                reply(200, "Withdrawal requested", "traceId" to store.newId("trace"), "data" to json(
                    "customerId" to user.id, "id" to request1.get("id").asString, "_id" to wallet.get("_id").asString,
                    "requests" to mine, "timestamp" to request1.get("timestamp").asString, "__v" to 0))
            }
        }
    }
}

/** For tests: the top-up was paid at the gateway; the order becomes "Success" and the wallet is credited. */
@Synchronized
fun Store.settleOrder(orderId: String) {
    val order = walletOrders[orderId]!!
    if (order.get("order_status").asString == "Success") return
    order.addProperty("order_status", "Success")
    val customerId = order.get("walletOf").asString
    val wallet = wallets[customerId]!!
    val amount = order.get("order_amount").asInt
    wallet.addProperty("walletBalance", wallet.get("walletBalance").asDouble + amount)
    transaction(this, customerId, amount, "CREDIT", "TOP_UP").addProperty("orderId", orderId)
}

/** A wallet transaction of the user, kept in [Store.walletTransactions]. */
private fun transaction(store: Store, customerId: String, amount: Int, type: String, category: String): JsonObject =
    json("amount" to amount.toString(), "customerId" to customerId, "id" to store.newId("txn"), "orderId" to null,
        "status" to "SUCCESS", "timestamp" to Instant.now().toString(), "type" to type, "category" to category,
        "paymentMode" to "WALLET", "refundId" to null, "withdrawalId" to null).also { store.walletTransactions.add(it) }

/** The wallet calls name the signed-in user as `customerId`. */
private fun customer(auth: AuthRoutes, request: Request, handler: (Store.User) -> Reply): Reply =
    auth.session(request) { user, _, _ ->
        if (request.query["customerId"] != user.id) failure(403, "customerId is not the signed-in user") else handler(user)
    }

private fun wallet(store: Store, auth: AuthRoutes, request: Request, handler: (Store.User, JsonObject) -> Reply): Reply =
    customer(auth, request) { user ->
        val wallet = store.wallets[user.id] ?: return@customer reply(404, "No wallet found")
        handler(user, wallet)
    }
