package com.selviLix.stubs.backend

import com.google.gson.JsonObject
import java.time.Instant
import kotlin.math.max
import kotlin.math.min


/**
 * Stand-in back end: bookings. On the charger service `https://bolt.service.example/`
 * (RevosBoltServiceV3): book prepaid or postpaid (the charger becomes BOOKED and the booking carries
 * its price), start and stop charging, start and confirm a payment, the user's bookings and a
 * booking's energy log. On the v2 service `https://api.charging.example/v2/` (REVOSService): the
 * coupons. On `https://feedback.charging.example/` (BoltFeedbackServiceV3): feedback questions and
 * answers. Update, end and cancel are in WorkerRoutes; the end's bill is [bill]. A booking carries
 * its charger's BLE identity as `asset`.
 *
 * Payment is a stand-in: a booking counts as paid only when it costs nothing, its payment type is
 * CUSTOM (the host app takes the money), a wallet debit the user made for its charger after booking
 * covers it (a postpaid bill less its largest coupon discount), or a test settled it with [settleBooking].
 */
fun installBookingRoutes(backEnd: BackEnd) {
    val store = backEnd.store
    val auth = AuthRoutes(store)
    backEnd.service("bolt.service.example").apply {
        get("user/bookings") { request ->
            auth.session(request) { user, _, _ ->
                val mine = store.bookings.values.filter { it.get("userId").asString == user.id }
                reply(200, "${mine.size} bookings", "data" to mine.map { bookingData(store, it) })
            }
        }
        post("charger/prepaid/{chargerId}/book") { request -> book(store, auth, request, "INSTANT_PREPAID") }
        post("charger/postpaid/{chargerId}/book") { request -> book(store, auth, request, "INSTANT_POSTPAID") }
        // A prepaid booking must be paid before charging starts.
        post("charger/{bookingId}/start") { request ->
            ownBooking(store, auth, request) { booking, charger ->
                when {
                    booking.get("bookingStatus").asString in FINISHED -> failure(409, "booking already ended")
                    booking.get("bookingType").asString != "INSTANT_POSTPAID" &&
                        booking.get("paymentStatus").asString != "PAYMENT_COMPLETE" -> reply(402, "Please pay to start charging")
                    else -> {
                        setStatus(booking, charger, "CHARGING")
                        reply(200, "Charging started", "data" to bookingData(store, booking))
                    }
                }
            }
        }
        post("charger/{bookingId}/stop") { request ->
            ownBooking(store, auth, request) { booking, charger ->
                if (booking.get("bookingStatus").asString in FINISHED) return@ownBooking failure(409, "booking already ended")
                request.body.get("energyConsumed")?.let { booking.addProperty("energyConsumed", it.asDouble) }
                logEnergy(store, booking, charger)
                setStatus(booking, charger, "STOPPED")
                reply(200, "Charging stopped", "data" to bookingData(store, booking))
            }
        }
        // The payment type the app chose; the booking then waits for that payment.
        post("charger/{bookingId}/pay/init") { request ->
            ownBooking(store, auth, request) { booking, _ ->
                if (booking.get("paymentStatus").asString == "PAYMENT_COMPLETE") {
                    return@ownBooking reply(409, "Booking is already paid")
                }
                booking.addProperty("paymentType", request.field("paymentType") ?: "CASH_FREE_OLD")
                booking.addProperty("paymentStatus", "PAYMENT_INITIALISED")
                booking.addProperty("cftoken", "cf-token-" + store.newId("order"))
                reply(200, "Payment initialised", "data" to bookingData(store, booking))
            }
        }
        post("charger/{bookingId}/pay/confirm") { request ->
            ownBooking(store, auth, request) { booking, charger ->
                if (booking.get("paymentStatus").asString != "PAYMENT_COMPLETE" && isPaid(store, booking, charger)) {
                    booking.addProperty("paymentStatus", "PAYMENT_COMPLETE")
                }
                reply(200, "Payment " + booking.get("paymentStatus").asString, "data" to bookingData(store, booking))
            }
        }
    }
    // Sent with a leading "/" (`/charger/{bookingId}/logs/typef`), so the host segment is dropped.
    backEnd.service("charger").get("{bookingId}/logs/typef") { request ->
        ownBooking(store, auth, request) { booking, _ ->
            val id = booking.get("bookingId").asString
            val logs = store.bookingLogs[id].orEmpty().mapIndexed { i, source ->
                json("_index" to "booking-logs", "_type" to "typef", "_id" to "$id-$i", "_score" to 1.0, "_source" to source)
            }
            reply(200, "${logs.size} logs", "data" to logs)
        }
    }
    backEnd.service("api.charging.example").get("v2/user/coupons") { request ->
        auth.session(request) { _, _, _ ->
            val valid = validCoupons(store)
            reply(200, "${valid.size} coupons", "data" to valid)
        }
    }
    backEnd.service("feedback.charging.example").apply {
        get("user/questions") { request ->
            auth.session(request) { _, _, _ ->
                val type = request.query["productType"]
                val found = store.feedbackQuestions.filter { it.get("productType").asString == type }
                reply(200, "${found.size} ratings", "data" to found)
            }
        }
        // The answer is kept and marks the booking as rated.
        post("user/feedback/add") { request ->
            auth.session(request) { user, _, _ ->
                val booking = store.bookings[request.field("bookingId")]?.takeIf { it.get("userId").asString == user.id }
                    ?: return@session reply(404, "Booking not found")
                val rating = request.body.get("userRating")?.asInt ?: return@session reply(400, "userRating is required")
                store.feedback.add(request.body.deepCopy().apply { addProperty("userId", user.id) })
                booking.addProperty("userFeedback", true)
                booking.addProperty("userRating", rating)
                reply(201, "Feedback added")
            }
        }
    }
}

/** For tests: the user paid this booking outside the wallet (e.g. at the payment gateway). */
@Synchronized
fun Store.settleBooking(bookingId: String) {
    bookings[bookingId]!!.addProperty("settled", true)
}

/**
 * The bill of an ended booking: a postpaid one costs its energy at the charger's price per kWh plus
 * its booked hours at the price per hour, and then waits for payment (nothing to pay completes it);
 * a prepaid one keeps the price it was booked at.
 */
internal fun bill(booking: JsonObject, charger: JsonObject) {
    if (booking.get("bookingType").asString != "INSTANT_POSTPAID") return
    val pricing = charger.getAsJsonObject("paymentDetails")
    val amount = if (isFree(booking.get("userId").asString, charger)) 0.0 else Math.rint(
        booking.get("energyConsumed").asDouble * pricing.get("costPerkWh").asDouble +
            booking.get("bookingDuration").asDouble * pricing.get("chargePerHour").asDouble
    )
    booking.addProperty("amount", amount)
    booking.addProperty("paymentStatus", if (amount > 0) "PAYMENT_PENDING" else "PAYMENT_COMPLETE")
}

/** Keeps one energy sample of the booking (its energy now, at the charger's voltage and current). */
internal fun logEnergy(store: Store, booking: JsonObject, charger: JsonObject) {
    val type = charger.getAsJsonObject("chargerType")
    val id = booking.get("bookingId").asString
    store.bookingLogs.getOrPut(id) { ArrayList() }.add(json(
        "type" to "typef", "UID" to charger.getAsJsonObject("charger").get("chargerId").asString, "bookingId" to id,
        "timestamp" to Instant.now().toString(), "sampleFrequency" to 1.0,
        "current" to type.getAsJsonObject("current").get("value").asDouble,
        "voltage" to type.getAsJsonObject("voltage").get("value").asDouble,
        "activePower" to type.getAsJsonObject("powerRating").get("value").asDouble,
        "energy" to booking.get("energyConsumed").asDouble
    ))
}

private val FINISHED = listOf("ENDED", "TERMINATED", "CANCELLED")

/**
 * Books an AVAILABLE charger for `bookingDuration` hours. A prepaid booking's price is the charger's
 * time price (at least its base amount, except on a kWh tariff) less the coupon's discount and the
 * user's subscription offer (as the app prices it); a postpaid one is billed at the end.
 */
private fun book(store: Store, auth: AuthRoutes, request: Request, type: String): Reply = auth.session(request) { user, _, _ ->
    val chargerData = store.charger(request.params["chargerId"]) ?: return@session reply(404, "charger not found")
    val charger = chargerData.getAsJsonObject("charger")
    if (charger.get("chargerStatus").asString != "AVAILABLE") return@session reply(409, "Charger is not available")
    val hours = request.body.get("bookingDuration")?.asDouble?.takeIf { it > 0 }
        ?: return@session reply(400, "bookingDuration is required")
    val vehicleType = request.field("vehicleType") ?: return@session reply(400, "vehicleType is required")
    var amount = 0.0
    if (type == "INSTANT_PREPAID" && !isFree(user.id, chargerData)) {
        val pricing = chargerData.getAsJsonObject("paymentDetails")
        val time = hours * pricing.get("chargePerHour").asDouble
        val charge = if (pricing.get("tariffMode").asString == "KWH") time else max(time, pricing.get("baseAmount").asDouble)
        val coupon = request.field("coupon")?.let { id ->
            store.coupons.find { it.get("id").asString == id } ?: return@session reply(404, "coupon not found")
        }
        amount = Math.rint(charge - discount(charge, coupon) - subscriptionDiscount(store, user.id, charge))
    }
    val booking = store.book(charger.get("chargerId").asString, user.id, hours, type, amount, vehicleType,
        "vehicleModel" to request.field("vehicleModel"), "vehicleCompany" to request.field("vehicleCompany"),
        "coupon" to request.field("coupon"))
    reply(201, "Charger booked", "data" to bookingData(store, booking))
}

/**
 * A new BOOKED booking of [userId] on a charger, which becomes BOOKED too (the route books through
 * it; tests use it to make a booking as if the app had booked). Its id has 24 hex digits, as the
 * charger service's ids; a prepaid booking that costs nothing is paid.
 */
@Synchronized
fun Store.book(chargerId: String, userId: String, hours: Double, type: String, amount: Double = 0.0,
               vehicleType: String = "2W", vararg fields: Pair<String, Any?>): JsonObject {
    val chargerData = charger(chargerId)!!
    val spec = chargerData.getAsJsonObject("specification")
    val incharge = chargerData.getAsJsonObject("incharge")
    val start = Instant.now()
    val id = String.format("%024x", newId("booking").substringAfterLast('-').toLong())
    val booking = json(
        "bookingId" to id, "chargerId" to chargerId, "userId" to userId, "vehicleType" to vehicleType,
        "bookingTime" to start.toString(), "bookingStatus" to "BOOKED", "bookingType" to type,
        "bookingStart" to start.toString(), "bookingEnd" to start.plusSeconds((hours * 3600).toLong()).toString(),
        "bookingDuration" to hours, "amount" to amount,
        "paymentStatus" to if (type == "INSTANT_PREPAID" && amount == 0.0) "PAYMENT_COMPLETE" else "PAYMENT_PENDING",
        "paymentType" to "", "vendorSplit" to "", "cftoken" to "", "energyConsumed" to 0, "transactionId" to "",
        "userFeedback" to false, "userRating" to null,
        "asset" to json("UID" to chargerId, "type" to "CHARGER", "ssid" to "", "bssid" to "",
            "key" to spec.get("key").asString, "bleName" to spec.get("bleName").asString, "bleMac" to spec.get("bleMac").asString,
            "contact" to incharge.get("phoneNumber").asString, "contactName" to incharge.get("name").asString, "upi" to "",
            "syncComplete" to true),
        *fields
    )
    bookings[id] = booking
    chargerData.getAsJsonObject("charger").addProperty("chargerStatus", "BOOKED")
    return booking
}

/** The owner's own chargers and the free ones cost nothing. */
private fun isFree(userId: String, chargerData: JsonObject): Boolean =
    chargerData.get("ownerId")?.asString == userId ||
        chargerData.getAsJsonObject("charger").get("usageType").asString in listOf("PUBLIC_FREE", "RESTRICTED_FREE", "PRIVATE")

/** The coupons the user can choose now. */
private fun validCoupons(store: Store): List<JsonObject> {
    val now = Instant.now()
    return store.coupons.filter { Instant.parse(it.get("validFrom").asString) <= now && now < Instant.parse(it.get("validTill").asString) }
}

/** A coupon takes its percentage or its flat amount, the smaller when it has both, never more than the charge. */
private fun discount(charge: Double, coupon: JsonObject?): Double {
    if (coupon == null) return 0.0
    val byPercent = coupon.get("discountPercent").asDouble.takeIf { it > 0 }?.let { charge * it / 100 }
    val flat = coupon.get("discountAmount").asDouble.takeIf { it > 0 }
    return min(listOfNotNull(byPercent, flat).minOrNull() ?: 0.0, charge)
}

/** The first offer of the user's subscription, as the app takes it off: DISCOUNT its percentage, CREDITS all of it. */
private fun subscriptionDiscount(store: Store, userId: String, charge: Double): Double {
    val offer = store.subscriptions.find { it.get("userId")?.asString == userId }?.getAsJsonObject("subscriptionPolicy")
        ?.getAsJsonArray("offers")?.firstOrNull()?.asJsonObject ?: return 0.0
    val value = offer.get("value").asDouble.takeIf { it > 0 } ?: return 0.0
    return when (offer.get("type").asString) {
        "DISCOUNT" -> min(charge * value / 100, charge)
        "CREDITS" -> charge
        else -> 0.0
    }
}

private fun isPaid(store: Store, booking: JsonObject, charger: JsonObject): Boolean {
    if (booking.get("amount").asDouble <= 0.0 && booking.get("bookingType").asString == "INSTANT_PREPAID") return true
    if (booking.get("paymentType").asString == "CUSTOM" || booking.get("settled")?.asBoolean == true) return true
    // A wallet debit for this charger that covers what the booking owes, made after booking and not yet
    // counted for another booking. The app takes a postpaid coupon off the bill itself and tells the
    // amount only after payment, so a postpaid bill owes at least itself less the largest coupon discount.
    val amount = booking.get("amount").asDouble
    val owed = if (booking.get("bookingType").asString != "INSTANT_POSTPAID") amount
        else amount - (validCoupons(store).maxOfOrNull { discount(amount, it) } ?: 0.0)
    val debit = store.walletTransactions.find {
        it.get("type").asString == "DEBIT" && it.get("customerId").asString == booking.get("userId").asString &&
            it.get("chargerId")?.asString == charger.getAsJsonObject("charger").get("chargerId").asString &&
            it.get("amount").asDouble >= owed &&
            !it.has("bookingId") && Instant.parse(it.get("timestamp").asString) >= Instant.parse(booking.get("bookingTime").asString)
    } ?: return false
    debit.addProperty("bookingId", booking.get("bookingId").asString)
    booking.addProperty("transactionId", debit.get("id").asString)
    return true
}

private fun setStatus(booking: JsonObject, chargerData: JsonObject, status: String) {
    booking.addProperty("bookingStatus", status)
    chargerData.getAsJsonObject("charger").addProperty("chargerStatus", status)
}

/** Runs [handler] on the caller's own booking and its charger; an unknown booking is a 404. */
private fun ownBooking(store: Store, auth: AuthRoutes, request: Request, handler: (JsonObject, JsonObject) -> Reply): Reply =
    auth.session(request) { user, _, _ ->
        val booking = store.bookings[request.params["bookingId"]]?.takeIf { it.get("userId").asString == user.id }
            ?: return@session failure(404, "Booking not found")
        handler(booking, store.charger(booking.get("chargerId").asString)!!)
    }

/** BookingData (booking, status, chargerDetails) of a booking. */
private fun bookingData(store: Store, booking: JsonObject) =
    json("booking" to booking, "status" to 200, "chargerDetails" to store.charger(booking.get("chargerId").asString))
