package com.selviLix.stubs.backend

import com.google.gson.JsonObject
import java.time.Instant

/**
 * Stand-in back end: what the WorkManager workers send. On the charger service
 * `https://bolt.service.example/` (RevosBoltServiceV3): a booking's charging logs, pings of a
 * charger by its BLE name or UID, and the booking updates, ends and cancels that EndBookingsWorker
 * replays. On 001's log service `https://api.charger-cloud.example/charger/` (BoltEarthService):
 * `v1/logs` and `v1/data-log`. Uploads are kept in [Store.uploads].
 */
fun installWorkerRoutes(backEnd: BackEnd) {
    val store = backEnd.store
    val auth = AuthRoutes(store)
    backEnd.service("bolt.service.example").apply {
        post("charger/{bookingId}/logs") { request ->
            auth.session(request) { user, _, _ ->
                val data = request.field("data") ?: return@session reply(400, "data is required")
                store.upload("chargingLogs", json("bookingId" to request.params["bookingId"], "userId" to user.id, "data" to data))
                reply(200, "Log uploaded")
            }
        }
        // The charger named by its BLE name or by the UID read from it.
        post("charger/{bleName}/ping") { request ->
            auth.session(request) { _, _, _ ->
                val charger = store.chargers.find {
                    it.getAsJsonObject("specification").get("bleName").asString == request.params["bleName"]
                } ?: store.charger(request.params["bleName"]) ?: return@session reply(404, "charger not found")
                charger.getAsJsonObject("charger").addProperty("lastPing", Instant.now().toString())
                reply(200, "Charger pinged", "data" to "Pong")
            }
        }
        // The booking's energy and its charger's status (CHARGING/STOPPED) as the body gives them.
        post("charger/{bookingId}/updateBooking") { request ->
            booking(store, auth, request, chargerOwnerToo = true) { booking, charger ->
                request.body.get("energyConsumed")?.let { booking.addProperty("energyConsumed", it.asDouble); logEnergy(store, booking, charger) }
                request.field("chargerStatus")?.let { status ->
                    charger.getAsJsonObject("charger").addProperty("chargerStatus", status)
                    if (status == "CHARGING") booking.addProperty("bookingStatus", "ACTIVE")
                }
                reply(200, "Booking updated", "data" to booking)
            }
        }
        // Ends a booking that drew energy, bills it (BookingRoutes' bill) and frees its charger; one
        // that drew none must be cancelled. Ending a paid postpaid booking again answers it as it is.
        post("charger/{bookingId}/end") { request ->
            booking(store, auth, request) { booking, charger ->
                if (booking.get("bookingType").asString == "INSTANT_POSTPAID" && booking.get("bookingStatus").asString == "ENDED" &&
                    booking.get("paymentStatus").asString == "PAYMENT_COMPLETE") {
                    return@booking reply(200, "Booking ended", "data" to bookingData(booking, charger))
                }
                request.body.get("energyConsumed")?.let { booking.addProperty("energyConsumed", it.asDouble); logEnergy(store, booking, charger) }
                when {
                    booking.get("bookingStatus").asString in listOf("ENDED", "TERMINATED", "CANCELLED") ->
                        failure(409, "booking already ended")
                    booking.get("energyConsumed").asDouble <= 0.0 ->
                        failure(409, "please go through cancel route to cancel booking")
                    else -> {
                        booking.addProperty("bookingStatus", "ENDED")
                        bill(booking, charger)
                        charger.getAsJsonObject("charger").addProperty("chargerStatus", "AVAILABLE")
                        reply(200, "Booking ended", "data" to bookingData(booking, charger))
                    }
                }
            }
        }
        post("charger/{bookingId}/cancel") { request ->
            booking(store, auth, request) { booking, charger ->
                if (booking.get("bookingStatus").asString in listOf("ENDED", "TERMINATED", "CANCELLED")) {
                    return@booking failure(409, "booking already ended")
                }
                booking.addProperty("bookingStatus", "CANCELLED")
                charger.getAsJsonObject("charger").addProperty("chargerStatus", "AVAILABLE")
                reply(200, "Booking cancelled", "data" to bookingData(booking, charger))
            }
        }
    }
    backEnd.service("api.charger-cloud.example").apply {
        // {"logs": [{"bookingId"|"chargerId": key, "data": base64}], "userId": ...}: one upload per log.
        post("charger/v1/logs") { request ->
            auth.app(request) {
                val logs = request.body.getAsJsonArray("logs") ?: return@app reply(400, "logs are required")
                logs.forEach { log ->
                    store.upload("v1/logs", log.asJsonObject.deepCopy().apply { add("userId", request.body.get("userId")) })
                }
                reply(200, "${logs.size()} logs uploaded")
            }
        }
        post("charger/v1/data-log") { request ->
            auth.app(request) {
                if (request.field("activity") == null) return@app failure(400, "activity is required")
                store.upload("v1/data-log", request.body)
                reply(200, "Event logged")
            }
        }
    }
}

/**
 * Runs [handler] on the caller's own booking (or, with [chargerOwnerToo], one on the caller's
 * charger: the owner's app uploads the energy the charger recorded) and its charger; an unknown
 * booking is a 404.
 */
private fun booking(store: Store, auth: AuthRoutes, request: Request, chargerOwnerToo: Boolean = false,
                    handler: (JsonObject, JsonObject) -> Reply): Reply =
    auth.session(request) { user, _, _ ->
        val booking = store.bookings[request.params["bookingId"]]?.takeIf {
            it.get("userId").asString == user.id ||
                chargerOwnerToo && store.charger(it.get("chargerId").asString)?.get("ownerId")?.asString == user.id
        }
            ?: return@session failure(404, "Booking not found")
        handler(booking, store.charger(booking.get("chargerId").asString)!!)
    }

/** The `data` of a booking answer: BookingData (booking, status, chargerDetails). */
private fun bookingData(booking: JsonObject, charger: JsonObject) =
    json("booking" to booking, "status" to 200, "chargerDetails" to charger)
