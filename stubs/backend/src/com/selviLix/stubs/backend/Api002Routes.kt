package com.selviLix.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID

/**
 * Stand-in back end: the API of the Java screens, `https://api.bolt.example/` (retrofit/ApiInterface).
 * It is another version of the charger service's API over the same [Store] data: the chargers (kept
 * in the charger service's `ChargerData` shape) and bookings are mapped to this API's shapes on the
 * way out, so a charger booked through one API is booked through the other. Every call names the app
 * in `token` and the user's session in `Authorization`; answers are `{"status", "message", "data"}`.
 * Payment is not rebuilt: a PENDING_PAYMENT booking gets a payment token this server makes up.
 */
fun installApi002Routes(backEnd: BackEnd) {
    val routes = Api002Routes(backEnd.store)
    backEnd.service("api.bolt.example").apply {
        get("user/bookings") { routes.user(it) { user, _ -> routes.bookingsOf(user) } }
        get("user/chargers") { routes.user(it) { user, _ -> routes.chargersOf(user) } }
        get("charger/get/{id}") { routes.user(it, routes::charger) }
        get("charger/getAvailable") { routes.user(it, routes::available) }
        post("charger/{bleName}/ping") { routes.user(it, routes::ping) }
        post("charger/{UID}/updateOtaStatus") { routes.user(it, routes::otaStatus) }
        post("charger/{UID}/book") { routes.user(it, routes::book) }
        post("charger/{bookingId}/updateBooking") { routes.user(it, routes::updateBooking) }
        post("charger/{bookingId}/end") { routes.user(it, routes::end) }
        post("charger/{bookingId}/logs") { routes.user(it, routes::logs) }
        get("user/coupons") { routes.user(it) { user, _ -> routes.couponsOf(user) } }
        get("user/subscriptions") { routes.user(it) { user, _ -> routes.subscriptionOf(user) } }
        get("user/earnings") { routes.user(it) { user, _ -> routes.earningsOf(user) } }
        get("charger/types") { routes.user(it) { _, _ -> reply(200, "Charger types", "data" to routes.types()) } }
        post("charger/{UID}/update") { routes.user(it, routes::edit) }
        get("user/paymentmethod") { routes.user(it, routes::paymentMethods) }
        post("user/paymentmethod") { routes.user(it, routes::addPaymentMethod) }
        delete("user/paymentmethod/{id}") { routes.user(it, routes::deletePaymentMethod) }
        get("charger/{chargerId}/ota/{version}") { routes.user(it, routes::firmware) }
        get("charger/{UID}/syncInfo") { routes.user(it, routes::syncInfo) }
        post("charger/{UID}/provider") { routes.user(it, routes::provider) }
        get("user/orders") { routes.user(it) { user, _ -> routes.ordersOf(user) } }
        post("user/orders") { routes.user(it, routes::placeOrder) }
        post("charger/register") { routes.user(it, routes::register) }
    }
}

internal class Api002Routes(private val store: Store) {

    /** Checks the app and the session, moves bookings past their end to ENDED, then answers. */
    fun user(request: Request, handler: (Store.User, Request) -> Reply): Reply {
        if (request.header("token") !in store.appTokens) return failure(401, "Unknown app token")
        val user = store.userOf(request.bearer) ?: return failure(401, "Unknown session")
        val now = Instant.now()
        store.bookings.values.filter { status002(it) == ACTIVE && end(it).isBefore(now) }.forEach { close(it, ENDED) }
        return handler(user, request)
    }

    // ---- chargers --------------------------------------------------------------------------------

    private fun id(entry: JsonObject) = entry.obj("charger")!!.str("chargerId")!!

    private fun ownerOf(entry: JsonObject) = entry.str("ownerId")

    /** The booking that holds a charger now (active or waiting for payment). */
    private fun holding(chargerId: String) =
        store.bookings.values.find { it.str("chargerId") == chargerId && status002(it) in listOf(ACTIVE, PENDING_PAYMENT) }

    /** A store charger in this API's shape, as [user] sees it (their subscription applies to it). */
    private fun charger002(entry: JsonObject, user: Store.User): JsonObject {
        val charger = entry.obj("charger")!!
        val type = entry.obj("chargerType")
        val spec = entry.obj("specification")
        val incharge = entry.obj("incharge")
        val payment = entry.obj("paymentDetails")
        val station = entry.obj("station")
        val location = station?.obj("location")
        val id = id(entry)
        val status = when (charger.str("chargerStatus")) {
            "AVAILABLE" -> "AVAILABLE"
            "UNAVAILABLE" -> "UNAVAILABLE"
            else -> "INUSE"
        }
        return json(
            "UID" to id,
            "status" to status,
            "usageType" to charger.str("usageType"),
            "upi" to payment?.str("upi"),
            "contactName" to incharge?.str("name"),
            "contact" to incharge?.str("phoneNumber"),
            "stationName" to station?.str("stationName"),
            "address" to station?.str("address"),
            "latitude" to location?.get("latitude")?.asDouble,
            "longitude" to location?.get("longitude")?.asDouble,
            "costPerUnitElectricity" to payment?.get("ownerCostPerkWh")?.asDouble,
            "pricing" to listOf(json("baseAmount" to payment?.get("baseAmount")?.asDouble,
                "unitCost" to payment?.get("chargePerHour")?.asDouble)),
            "paymentMethod" to payment?.str("paymentMethodId")?.let { pm -> store.paymentMethods.find { it.str("id") == pm } }
                ?.let(::account002),
            "userSubscription" to activeSubscription(user),
            "company" to entry.obj("company"),
            "bleMac" to spec?.str("bleMac"),
            "version" to spec?.str("firmware"),
            "otaStatus" to spec?.str("otaStatus"),
            "current" to type?.obj("current")?.let(::unitValue),
            "powerRating" to type?.obj("powerRating")?.let(::unitValue),
            "connectorType" to type?.str("connectorTypeName"),
            "availableFrom" to (holding(id)?.str("bookingEnd") ?: charger.str("availableAfter")),
            "lastPing" to charger.str("lastPing")
        )
    }

    private fun unitValue(value: JsonObject): String {
        val number = value.get("value").asDouble
        val text = if (number % 1.0 == 0.0) number.toLong().toString() else number.toString()
        return text + " " + value.str("unit")
    }

    fun chargersOf(user: Store.User): Reply {
        val mine = store.chargers.filter { ownerOf(it) == user.id }.map { charger002(it, user) }
        return reply(200, "${mine.size} chargers", "data" to mine)
    }

    /** An unknown UID answers with `data` null (no charger reads from it): the UID is free to register. */
    fun charger(user: Store.User, request: Request): Reply {
        val entry = store.charger(request.params["id"]) ?: return reply(200, "No charger with this UID", "data" to null)
        return reply(200, "Charger found", "data" to charger002(entry, user))
    }

    /** Chargers whose station lies within the bounds (all statuses and usage types). */
    fun available(user: Store.User, request: Request): Reply {
        val bounds = listOf("lat_top", "lng_left", "lat_bottom", "lng_right").map {
            request.query[it]?.toDoubleOrNull() ?: return reply(400, "$it is required")
        }
        val (top, left, bottom, right) = bounds
        val found = store.chargers.filter { entry ->
            val location = entry.obj("station")?.obj("location") ?: return@filter false
            val lat = location.get("latitude").asDouble
            val lng = location.get("longitude").asDouble
            lat in bottom..top && lng in left..right
        }.map { charger002(it, user) }
        return reply(200, "${found.size} chargers", "data" to found)
    }

    /** The charger advertising this BLE name reported in: its last ping is now. */
    fun ping(user: Store.User, request: Request): Reply {
        val entry = store.chargers.find { it.obj("specification")?.str("bleName") == request.params["bleName"] }
            ?: return failure(404, "No charger advertises ${request.params["bleName"]}")
        entry.obj("charger")!!.addProperty("lastPing", Instant.now().toString())
        return reply(200, "Ping recorded", "data" to json("UID" to id(entry)))
    }

    /**
     * The firmware the charger runs ({version}, from a connected screen) or an update's outcome
     * ({status, version}); without a status the OTA status follows from the expected firmware.
     */
    fun otaStatus(user: Store.User, request: Request): Reply {
        val entry = store.charger(request.params["UID"]) ?: return failure(404, "Charger not found")
        val version = request.field("version") ?: return reply(400, "version is required")
        val spec = entry.obj("specification")!!
        spec.addProperty("firmware", version)
        spec.addProperty("otaStatus", request.field("status")
            ?: if (version == spec.str("expectedFirmware")) "UPDATED" else "UPDATE_REQUIRED")
        return reply(200, "OTA status updated", "data" to json("UID" to id(entry), "version" to version,
            "otaStatus" to spec.str("otaStatus")))
    }

    fun edit(user: Store.User, request: Request): Reply {
        val entry = store.charger(request.params["UID"]) ?: return failure(404, "Charger not found")
        if (ownerOf(entry) != user.id) return failure(403, "Not your charger")
        applyDetails(entry, request)?.let { return it }
        return reply(200, "Charger updated", "data" to charger002(entry, user))
    }

    /** Writes the details an edit or a registration sends; an answer when one is wrong. */
    private fun applyDetails(entry: JsonObject, request: Request): Reply? {
        val charger = entry.obj("charger")!!
        val payment = entry.obj("paymentDetails")!!
        val station = entry.obj("station")!!
        val incharge = entry.obj("incharge")!!
        request.field("usageType")?.let {
            if (it !in listOf("PRIVATE", "PUBLIC_FREE", "PUBLIC_PAID")) return reply(400, "Unknown usage type $it")
            charger.addProperty("usageType", it)
        }
        request.field("paymentMethod")?.let { id ->
            store.paymentMethods.find { it.str("id") == id && it.str("userId") == entry.str("ownerId") && it.str("status") != DELETED }
                ?: return reply(400, "Unknown payment account $id")
            payment.addProperty("paymentMethodId", id)
        }
        mapOf("costPerUnitElectricity" to "ownerCostPerkWh", "baseAmount" to "baseAmount", "costPerHour" to "chargePerHour")
            .forEach { (field, key) ->
                request.field(field)?.let { payment.addProperty(key, it.toDoubleOrNull() ?: return reply(400, "$field is not a number")) }
            }
        request.field("stationName")?.let { station.addProperty("stationName", it) }
        request.field("address")?.let { station.addProperty("address", it) }
        val lat = request.field("latitude")?.toDoubleOrNull()
        val lng = request.field("longitude")?.toDoubleOrNull()
        if (lat != null && lng != null) station.add("location", json("latitude" to lat, "longitude" to lng))
        request.field("contact")?.let { incharge.addProperty("phoneNumber", it) }
        request.field("contactName")?.let { incharge.addProperty("name", it) }
        return null
    }

    /**
     * A new charger of one of the known models, owned by the user, with the key (and BLE name) the app sends or one of its
     * own; its OTA status follows from the firmware it reports, as in [otaStatus].
     */
    fun register(user: Store.User, request: Request): Reply {
        val uid = request.field("UID") ?: return reply(400, "UID is required")
        if (store.charger(uid) != null) return reply(409, "$uid is already registered")
        val model = store.chargers.map { it.obj("chargerType")!! }.find { it.str("modelId") == request.field("product") }
            ?: return reply(400, "Unknown product ${request.field("product")}")
        val expected = store.firmware.keys.maxOrNull()
        val entry = json(
            "ownerId" to user.id,
            "charger" to json("chargerId" to uid, "chargerName" to request.field("stationName"), "modelId" to model.str("modelId"),
                "usageType" to "PRIVATE", "chargerStatus" to "AVAILABLE", "lastPing" to null, "availableAfter" to null,
                "isInitialised" to false),
            "chargerType" to model.deepCopy(),
            "specification" to json("bleMac" to request.field("bleMac"), "bleName" to request.field("bleName"),
                "firmware" to request.field("firmware"), "key" to (request.field("key") ?: store.newKey()),
                "expectedFirmware" to expected,
                "otaStatus" to if (request.field("firmware") == expected) "UPDATED" else "UPDATE_REQUIRED"),
            "incharge" to json("name" to null, "phoneNumber" to null, "email" to user.email),
            "paymentDetails" to json("paymentMethodId" to null, "baseAmount" to 0, "chargePerHour" to 0, "ownerCostPerkWh" to 0,
                "currency" to "INR"),
            "station" to json("stationName" to null, "address" to null, "location" to null)
        )
        applyDetails(entry, request)?.let { return it }
        store.chargers.add(entry)
        return reply(201, "Charger registered", "data" to charger002(entry, user))
    }

    /** What a sync or update screen needs to reach the charger: its owner or one who booked it. */
    fun syncInfo(user: Store.User, request: Request): Reply {
        val entry = store.charger(request.params["UID"]) ?: return failure(404, "Charger not found")
        val id = id(entry)
        if (ownerOf(entry) != user.id && store.bookings.values.none { it.str("chargerId") == id && it.str("userId") == user.id }) {
            return failure(403, "Not your charger")
        }
        val spec = entry.obj("specification")!!
        val type = entry.obj("chargerType")
        val charger = charger002(entry, user)
        return reply(200, "Sync info", "data" to json(
            "UID" to id, "deviceId" to id, "lastBooking" to store.bookings.values.lastOrNull { it.str("chargerId") == id }?.str("bookingId"),
            "manufacturerName" to type?.str("manufacturerName"), "powerRating" to charger.str("powerRating"),
            "communicationProtocol" to type?.str("communicationProtocol"), "connectorType" to charger.str("connectorType"),
            "current" to charger.str("current"), "voltage" to type?.obj("voltage")?.let(::unitValue),
            "bleMac" to spec.str("bleMac"), "bleName" to spec.str("bleName"), "key" to spec.str("key"),
            "availableFrom" to charger.str("availableFrom"), "status" to charger.str("status"),
            "otaStatus" to spec.str("otaStatus"), "expectedFirmware" to spec.str("expectedFirmware"), "firmware" to spec.str("firmware")
        ))
    }

    fun firmware(user: Store.User, request: Request): Reply {
        store.charger(request.params["chargerId"]) ?: return failure(404, "Charger not found")
        val image = store.firmware[request.params["version"]] ?: return failure(404, "No firmware ${request.params["version"]}")
        return reply(200, "Firmware", "data" to image)
    }

    /** The owner names the company that maintains the charger by its code; an unknown code is a 400. */
    fun provider(user: Store.User, request: Request): Reply {
        val entry = store.charger(request.params["UID"]) ?: return failure(404, "Charger not found")
        if (ownerOf(entry) != user.id) return failure(403, "Not your charger")
        val company = store.companies.find { it.str("code") == request.field("companyCode") }
            ?: return failure(400, "Invalid company code")
        entry.add("company", company.deepCopy())
        return reply(200, "Service provider set", "data" to charger002(entry, user))
    }

    // ---- bookings --------------------------------------------------------------------------------
    // The store keeps bookings in the charger service's BookingInternal shape; this API names the
    // running states ACTIVE and PENDING_PAYMENT.

    private fun status002(booking: JsonObject) = when (val status = booking.str("bookingStatus")) {
        "BOOKED", "ACTIVE", "PAYMENT_COMPLETE" -> ACTIVE
        "PAYMENT_PENDING", "PAYMENT_INITIALISED" -> PENDING_PAYMENT
        else -> status
    }

    private fun start(booking: JsonObject) = instant(booking.str("bookingStart"))!!

    private fun end(booking: JsonObject) = instant(booking.str("bookingEnd"))!!

    private fun energy(booking: JsonObject) = booking.get("energyConsumed")?.asDouble ?: 0.0

    private fun amount(booking: JsonObject) = booking.get("amount")?.asDouble ?: 0.0

    private fun synced(booking: JsonObject) = booking.get("syncComplete")?.asBoolean ?: false

    private fun booking002(booking: JsonObject): JsonObject {
        val entry = store.charger(booking.str("chargerId"))
        val spec = entry?.obj("specification")
        val incharge = entry?.obj("incharge")
        return json(
            "id" to booking.str("bookingId"),
            "status" to status002(booking),
            "startTime" to start(booking).toString(),
            "endTime" to end(booking).toString(),
            "leaseeConsumption" to energy(booking).toString(),
            "remarks" to booking.str("remarks"),
            "asset" to json("UID" to booking.str("chargerId"), "bleMac" to spec?.str("bleMac"), "key" to spec?.str("key"),
                "contact" to incharge?.str("phoneNumber"), "contactName" to incharge?.str("name"),
                "syncComplete" to synced(booking)),
            "invoice" to json("amount" to amount(booking)),
            "paymentInfo" to booking.str("cftoken")?.takeIf { it.isNotEmpty() }?.let {
                json("cftoken" to it, "vendorSplit" to booking.str("vendorSplit"))
            }
        )
    }

    fun bookingsOf(user: Store.User): Reply {
        val mine = store.bookings.values.filter { it.str("userId") == user.id }.map(::booking002)
        return reply(200, "${mine.size} bookings", "data" to mine)
    }

    /**
     * Books the charger from the body's start to end: ACTIVE (paid or free) or PENDING_PAYMENT
     * (answered with a payment token and the owner's payout account as the split). The charger must
     * be free, a private one is its owner's only, and a coupon must be valid and not used before by
     * the user.
     */
    fun book(user: Store.User, request: Request): Reply {
        val entry = store.charger(request.params["UID"]) ?: return failure(404, "Charger not found")
        val charger = entry.obj("charger")!!
        val status = request.field("status")
        if (status != ACTIVE && status != PENDING_PAYMENT) return reply(400, "status must be ACTIVE or PENDING_PAYMENT")
        if (charger.str("chargerStatus") != "AVAILABLE") return reply(400, "Charger is not available")
        if (charger.str("usageType") == "PRIVATE" && ownerOf(entry) != user.id) return reply(403, "Private charger")
        val start = instant(request.field("startTime")) ?: return reply(400, "startTime is required")
        val end = instant(request.field("endTime"))?.takeIf { it.isAfter(start) } ?: return reply(400, "endTime must follow startTime")
        val coupon = request.field("coupon")
        if (coupon != null && availableCoupons(user).none { it.str("id") == coupon }) return reply(400, "Coupon not valid")
        val amount = (request.field("amountPaid") ?: request.field("amount"))?.toDoubleOrNull() ?: 0.0
        val pending = status == PENDING_PAYMENT
        val id = store.newObjectId()
        val booking = json("bookingId" to id, "chargerId" to id(entry), "userId" to user.id,
            "bookingTime" to Instant.now().toString(), "bookingStatus" to if (pending) "PAYMENT_PENDING" else ACTIVE,
            "bookingType" to "PREPAID", "bookingStart" to start.toString(), "bookingEnd" to end.toString(),
            "bookingDuration" to (end.epochSecond - start.epochSecond) / 3600.0, "amount" to amount,
            "paymentStatus" to if (pending) "PAYMENT_PENDING" else "PAYMENT_COMPLETE",
            "cftoken" to if (pending) "cf-" + UUID.randomUUID() else "",
            "vendorSplit" to entry.obj("paymentDetails")?.str("paymentMethodId") + ":" + String.format(Locale.ROOT, "%.2f", amount),
            "energyConsumed" to 0, "transactionId" to "", "userFeedback" to false,
            "coupon" to coupon, "remarks" to request.field("remarks"), "syncComplete" to false)
        store.bookings[id] = booking
        charger.addProperty("chargerStatus", "BOOKED")
        return reply(200, "Booking created", "data" to booking002(booking))
    }

    private fun bookingFor(user: Store.User, request: Request): JsonObject? =
        store.bookings[request.params["bookingId"]]
            ?.takeIf { it.str("userId") == user.id || store.charger(it.str("chargerId"))?.let(::ownerOf) == user.id }

    /**
     * A payment's outcome ({status ACTIVE or TERMINATED_FAILED_PAYMENT}) or the energy the charger
     * reported for the booking ({energyConsumed, syncComplete}); energy only grows.
     */
    fun updateBooking(user: Store.User, request: Request): Reply {
        val booking = bookingFor(user, request) ?: return failure(404, "Booking not found")
        request.field("status")?.let { status ->
            when {
                status002(booking) != PENDING_PAYMENT -> return reply(400, "Booking is ${status002(booking)}")
                status == ACTIVE -> {
                    booking.addProperty("bookingStatus", ACTIVE)
                    booking.addProperty("paymentStatus", "PAYMENT_COMPLETE")
                }
                status == TERMINATED_FAILED_PAYMENT -> close(booking, status)
                else -> return reply(400, "Unknown status $status")
            }
            request.field("amountPaid")?.toDoubleOrNull()?.let { booking.addProperty("amount", it) }
            request.field("remarks")?.let { booking.addProperty("remarks", it) }
        }
        request.field("energyConsumed")?.let {
            val energy = it.toDoubleOrNull() ?: return reply(400, "energyConsumed is not a number")
            booking.addProperty("energyConsumed", maxOf(energy(booking), energy))
        }
        if (request.body.get("syncComplete")?.asBoolean == true) booking.addProperty("syncComplete", true)
        return reply(200, "Booking updated", "data" to booking002(booking))
    }

    fun end(user: Store.User, request: Request): Reply {
        val booking = bookingFor(user, request) ?: return failure(404, "Booking not found")
        if (status002(booking) != ACTIVE) return reply(400, "Booking is ${status002(booking)}")
        request.field("remarks")?.let { booking.addProperty("remarks", it) }
        close(booking, ENDED)
        return reply(200, "Booking ended", "data" to booking002(booking))
    }

    /** Ends a booking now (or at its end, if that is past) and frees its charger. */
    private fun close(booking: JsonObject, status: String) {
        booking.addProperty("bookingStatus", status)
        val now = Instant.now()
        if (end(booking).isAfter(now)) booking.addProperty("bookingEnd", now.toString())
        store.charger(booking.str("chargerId"))?.obj("charger")?.addProperty("chargerStatus", "AVAILABLE")
    }

    fun logs(user: Store.User, request: Request): Reply {
        val booking = bookingFor(user, request) ?: return failure(404, "Booking not found")
        val data = request.field("data") ?: return reply(400, "data is required")
        val logs = booking.getAsJsonArray("logs") ?: JsonArray().also { booking.add("logs", it) }
        logs.add(data)
        return reply(200, "Log stored", "data" to json("count" to logs.size()))
    }

    /**
     * The owner's side of the finished bookings of their chargers: the amount paid (120 or 12.5),
     * the electricity it cost at the owner's rate, and where the payout goes.
     */
    fun earningsOf(user: Store.User): Reply {
        val earnings = store.bookings.values.filter { status002(it) == ENDED || status002(it) == TERMINATED }.mapNotNull { booking ->
            val entry = store.charger(booking.str("chargerId"))?.takeIf { ownerOf(it) == user.id } ?: return@mapNotNull null
            val payment = entry.obj("paymentDetails")
            val rate = payment?.get("ownerCostPerkWh")?.asDouble ?: 0.0
            val account = payment?.str("paymentMethodId")?.let { pm -> store.paymentMethods.find { it.str("id") == pm } }
            json("id" to booking.str("bookingId"), "startTime" to start(booking).toString(), "endTime" to end(booking).toString(),
                "amount" to amount(booking).toBigDecimal().stripTrailingZeros().toPlainString(),
                "leasorCost" to String.format(Locale.ROOT, "%.2f", energy(booking) * rate),
                "leaseeConsumption" to energy(booking).toString(),
                "clearanceStatus" to "PENDING", "upi" to payment?.str("upi"),
                "vendor" to account?.let { json("name" to it.str("name")) },
                "asset" to json("UID" to booking.str("chargerId"), "syncComplete" to synced(booking)))
        }
        return reply(200, "${earnings.size} earnings", "data" to earnings)
    }

    // ---- coupons, subscriptions -------------------------------------------------------------------

    /** Coupons valid now that the user has not used in a booking. */
    private fun availableCoupons(user: Store.User): List<JsonObject> {
        val now = Instant.now()
        val used = store.bookings.values.filter { it.str("userId") == user.id }.mapNotNull { it.str("coupon") }.toSet()
        return store.coupons.filter {
            val from = instant(it.str("validFrom")) ?: return@filter false
            val till = instant(it.str("validTill")) ?: return@filter false
            it.str("id") !in used && !now.isBefore(from) && now.isBefore(till)
        }
    }

    fun couponsOf(user: Store.User): Reply {
        val coupons = availableCoupons(user)
        return reply(200, "${coupons.size} coupons", "data" to coupons)
    }

    private fun activeSubscription(user: Store.User): JsonObject? {
        val now = Instant.now()
        return store.subscriptions.find {
            it.str("userId") == user.id && it.str("status") == ACTIVE && instant(it.str("endTime"))?.isAfter(now) == true
        }?.deepCopy()?.apply { remove("userId") }
    }

    /** The user's one running subscription; an empty object when there is none. */
    fun subscriptionOf(user: Store.User): Reply =
        reply(200, "Subscription", "data" to (activeSubscription(user) ?: JsonObject()))

    // ---- charger models, orders -------------------------------------------------------------------

    fun types(): List<JsonObject> = store.chargers.mapNotNull { it.obj("chargerType") }.distinctBy { it.str("modelId") }.map {
        json("id" to it.str("modelId"), "name" to it.str("modelName"), "connectorType" to it.str("connectorTypeName"),
            "powerRating" to it.obj("powerRating")?.let(::unitValue))
    }

    fun ordersOf(user: Store.User): Reply {
        val mine = store.orders.filter { it.str("userId") == user.id }.map { it.deepCopy().apply { remove("userId") } }
        return reply(200, "${mine.size} orders", "data" to mine)
    }

    /** An order of known charger models, each 1 to 10, delivered to the given place. */
    fun placeOrder(user: Store.User, request: Request): Reply {
        val types = types()
        val components = JsonArray()
        for (element in request.body.getAsJsonArray("components") ?: JsonArray()) {
            val component = element.asJsonObject
            val quantity = component.get("quantity")?.asInt ?: 0
            val model = types.find { it.str("id") == component.str("prototype") } ?: return reply(400, "Unknown charger model")
            if (quantity !in 1..10) return reply(400, "Quantity must be 1 to 10")
            components.add(json("quantity" to quantity, "prototype" to model))
        }
        if (components.size() == 0) return reply(400, "components are required")
        val address = request.field("address") ?: return reply(400, "address is required")
        val order = json("number" to "ORD-" + (1000 + store.orders.size + 1), "userId" to user.id,
            "createdAt" to Instant.now().toString(), "status" to "PLACED", "components" to components,
            "orderLocation" to json("address" to address, "latitude" to request.body.get("latitude")?.asDouble,
                "longitude" to request.body.get("longitude")?.asDouble),
            "remarks" to request.field("remarks"))
        store.orders.add(order)
        return reply(200, "Order placed", "data" to order.deepCopy().apply { remove("userId") })
    }

    // ---- payout accounts ----------------------------------------------------------------------------

    private fun account002(account: JsonObject) = account.deepCopy().apply { remove("userId") }

    fun paymentMethods(user: Store.User, request: Request): Reply {
        val stage = request.query["stage"]
        val mine = store.paymentMethods.filter { it.str("userId") == user.id && (stage == null || it.str("stage") == stage) }
            .map(::account002)
        return reply(200, "${mine.size} accounts", "data" to mine)
    }

    /**
     * Adds a payout account; a missing field or a malformed account number, IFSC or PIN code is
     * answered with status 400 and `data.data` {status ERROR, message}.
     */
    fun addPaymentMethod(user: Store.User, request: Request): Reply {
        val required = listOf("stage", "name", "phone", "email", "bankAccount", "accountHolder", "ifsc", "address1", "city",
            "state", "pincode", "bankName")
        val problem = required.find { request.field(it) == null }?.let { "$it is required" }
            ?: "Invalid account number".takeUnless { request.field("bankAccount")!!.matches(Regex("\\d{9,18}")) }
            ?: "Invalid IFSC".takeUnless { request.field("ifsc")!!.uppercase().matches(Regex("[A-Z]{4}0[A-Z0-9]{6}")) }
            ?: "Invalid PIN code".takeUnless { request.field("pincode")!!.matches(Regex("\\d{6}")) }
        if (problem != null) return reply(400, problem, "data" to json("data" to json("status" to "ERROR", "message" to problem)))
        val id = store.newId("pm")
        val contact = json("id" to "$id-contact", *listOf("phone", "email", "address1", "address2", "city", "state", "pincode",
            "panNo", "aadharNo", "gstin").map { it to request.field(it) }.toTypedArray(), "name" to request.field("accountHolder"))
        val account = json("id" to id, "userId" to user.id, "name" to request.field("name"), "status" to ACTIVE,
            "stage" to request.field("stage"),
            "bankDetails" to json("id" to "$id-bank", "bankName" to request.field("bankName"),
                "bankAccount" to request.field("bankAccount"), "accountHolder" to request.field("accountHolder"),
                "ifsc" to request.field("ifsc")!!.uppercase()),
            "contactInfo" to contact)
        store.paymentMethods.add(account)
        return reply(201, "Payment method added", "data" to account002(account))
    }

    /** Marks the account DELETED (kept, so past payouts still name it); chargers paying into it stop. */
    fun deletePaymentMethod(user: Store.User, request: Request): Reply {
        val account = store.paymentMethods.find { it.str("id") == request.params["id"] && it.str("userId") == user.id }
            ?: return reply(404, "Payment method not found")
        account.addProperty("status", DELETED)
        store.chargers.mapNotNull { it.obj("paymentDetails") }.filter { it.str("paymentMethodId") == request.params["id"] }
            .forEach { it.add("paymentMethodId", null) }
        return reply(200, "Payment method deleted")
    }

    companion object {
        const val ACTIVE = "ACTIVE"
        const val PENDING_PAYMENT = "PENDING_PAYMENT"
        const val ENDED = "ENDED"
        const val TERMINATED = "TERMINATED"
        const val TERMINATED_FAILED_PAYMENT = "TERMINATED_FAILED_PAYMENT"
        const val DELETED = "DELETED"

        /** An ISO-8601 time with an offset (`Z` or `+05:30`), or null. */
        fun instant(text: String?): Instant? = text?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
    }
}

private fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

private fun JsonObject.str(name: String): String? = get(name)?.takeUnless(JsonElement::isJsonNull)?.asString
