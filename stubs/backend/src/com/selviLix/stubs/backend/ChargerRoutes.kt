package com.selviLix.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.util.Base64
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stand-in back end: the charger service, `https://bolt.service.example/` (RevosBoltServiceV3), for
 * chargers and their owners: chargers in a box and nearest to a point, a charger by id, the user's
 * chargers, editing, earnings, firmware images and OTA status, the energy a charger reports,
 * registration and the model list, sharing, and `/restricted/key` (ping and a booking's energy
 * update are in WorkerRoutes).
 * A RESTRICTED_* charger is visible only to its owner and the phones it is shared with.
 */
fun installChargerRoutes(backEnd: BackEnd) {
    val routes = ChargerRoutes(backEnd.store)
    backEnd.service("bolt.service.example").apply {
        get("charger/getAvailable") { routes.session(it, routes::inBox) }
        get("charger/getAvailableList") { routes.session(it, routes::nearest) }
        get("charger/get/{chargerId}") { routes.session(it, routes::byId) }
        get("user/chargers") { routes.session(it, routes::mine) }
        post("charger/{chargerId}/update") { routes.session(it, routes::update) }
        get("user/earnings") { routes.session(it, routes::earnings) }
        get("charger/ota/{version}") { routes.session(it, routes::firmware) }
        post("charger/{chargerId}/updateOtaStatus") { routes.session(it, routes::otaStatus) }
        post("charger/{chargerId}/syncInfo") { routes.session(it, routes::syncInfo) }
        get("charger/types") { routes.session(it, routes::types) }
        post("charger/register") { routes.session(it, routes::register) }
        post("charger/share") { routes.session(it, routes::share) }
    }
    // Called with a leading "/", so it arrives without the service's host segment.
    backEnd.service("restricted").get("key") { routes.session(it, routes::key) }
}

internal class ChargerRoutes(private val store: Store) {

    /** Every call names the app in `token` and the signed-in user's session in `Authorization`. */
    fun session(request: Request, handler: (Store.User, Request) -> Reply): Reply {
        if (request.header("token") !in store.appTokens) return failure(401, "Unknown app token")
        val user = store.userOf(request.bearer) ?: return failure(401, "Unknown session")
        return handler(user, request)
    }

    private fun JsonObject.obj(name: String): JsonObject = getAsJsonObject(name)
    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun ownerOf(charger: JsonObject) = charger.text("ownerId")

    private fun mayUse(user: Store.User, charger: JsonObject): Boolean {
        val info = charger.obj("charger")
        if (info.text("usageType")?.startsWith("RESTRICTED") != true || ownerOf(charger) == user.id) return true
        return info.getAsJsonArray("sharings")?.any { it.asJsonObject.text("phone") == user.phone } == true
    }

    /** The charger as the service sends it (without the stand-in's own `ownerId`). */
    private fun view(charger: JsonObject) = charger.deepCopy().apply { remove("ownerId") }

    private fun location(charger: JsonObject) = charger.obj("station").obj("location").let {
        it.get("latitude").asDouble to it.get("longitude").asDouble
    }

    private fun distanceKm(from: Pair<Double, Double>, to: Pair<Double, Double>): Double {
        val (lat1, lng1) = Math.toRadians(from.first) to Math.toRadians(from.second)
        val (lat2, lng2) = Math.toRadians(to.first) to Math.toRadians(to.second)
        val a = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun available(user: Store.User) = store.chargers.filter {
        it.obj("charger").text("chargerStatus") == "AVAILABLE" && mayUse(user, it) &&
            (it.obj("charger").text("usageType") != "PRIVATE" || ownerOf(it) == user.id)
    }

    /** Available chargers whose station lies in the box (corners in any order). */
    fun inBox(user: Store.User, request: Request): Reply {
        val lats = listOf("lat_top", "lat_bottom").map { request.query[it]?.toDoubleOrNull() ?: return reply(400, "$it is required") }
        val lngs = listOf("lng_left", "lng_right").map { request.query[it]?.toDoubleOrNull() ?: return reply(400, "$it is required") }
        val found = available(user).filter {
            val (lat, lng) = location(it)
            lat in lats.min()..lats.max() && lng in lngs.min()..lngs.max()
        }.map { json("charger" to it.obj("charger"), "station" to json("location" to it.obj("station").obj("location"))) }
        return reply(200, "${found.size} chargers", "data" to found)
    }

    /** Available chargers by distance from the point, `skip` of them left out, at most `first`. */
    fun nearest(user: Store.User, request: Request): Reply {
        val point = (request.query["lat"]?.toDoubleOrNull() ?: return reply(400, "lat is required")) to
            (request.query["lng"]?.toDoubleOrNull() ?: return reply(400, "lng is required"))
        val found = available(user).sortedBy { distanceKm(point, location(it)) }
            .drop(request.query["skip"]?.toIntOrNull() ?: 0).take(request.query["first"]?.toIntOrNull() ?: 20)
            .map { view(it).apply { addProperty("distance", String.format("%.1f", distanceKm(point, location(it)))) } }
        return reply(200, "${found.size} chargers", "data" to found)
    }

    /** An unknown id is answered "charger not found" with no data (the app's registered-id check reads that). */
    fun byId(user: Store.User, request: Request): Reply {
        val charger = store.charger(request.params["chargerId"]) ?: return reply(200, "charger not found", "data" to null)
        if (!mayUse(user, charger)) return reply(403, "access denied")
        return reply(200, "Charger found", "data" to view(charger))
    }

    fun mine(user: Store.User, request: Request): Reply =
        reply(200, "Chargers of the user", "data" to store.chargers.filter { ownerOf(it) == user.id }.map(::view))

    /**
     * Only the owner may edit; each section of the body replaces the fields it names. A plain
     * number for a {unit, value} field (the app sends powerOutput and autoCutOff so) sets its value.
     */
    fun update(user: Store.User, request: Request): Reply {
        val charger = store.charger(request.params["chargerId"]) ?: return reply(404, "charger not found")
        if (ownerOf(charger) != user.id) return reply(403, "Only the owner can edit this charger")
        val sections = listOf("station", "incharge", "charger", "paymentDetails", "availability", "specification")
        request.body.entrySet().filter { it.key in sections && it.value.isJsonObject }.forEach { (section, fields) ->
            val target = charger.getAsJsonObject(section) ?: JsonObject().also { charger.add(section, it) }
            fields.asJsonObject.entrySet().filter { !it.value.isJsonNull && it.key != "chargerId" }.forEach { (name, value) ->
                val old = target.get(name)
                if (value.isJsonPrimitive && old != null && old.isJsonObject) old.asJsonObject.add("value", value)
                else target.add(name, value)
            }
        }
        return reply(200, "Charger updated", "data" to view(charger))
    }

    /** The ended bookings on the user's chargers (or on one of them), with what the owner earned. */
    fun earnings(user: Store.User, request: Request): Reply {
        val chargerId = request.query["chargerId"]
        val mine = store.chargers.filter { ownerOf(it) == user.id && (chargerId == null || it.obj("charger").text("chargerId") == chargerId) }
        val found = store.bookings.values.filter { it.text("bookingStatus") == "ENDED" }.mapNotNull { booking ->
            val charger = mine.find { it.obj("charger").text("chargerId") == booking.text("chargerId") } ?: return@mapNotNull null
            val customer = store.users.find { it.id == booking.text("userId") }
            val ownerCost = charger.obj("paymentDetails").get("ownerCostPerkWh").asFloat * booking.get("energyConsumed").asFloat
            json("booking" to booking.deepCopy().apply {
                addProperty("registrantCost", String.format("%.2f", ownerCost))
                addProperty("customerName", listOfNotNull(customer?.firstName, customer?.lastName).joinToString(" "))
                addProperty("customerContact", customer?.phone)
            }, "chargerDetails" to view(charger))
        }
        return reply(200, "${found.size} earnings", "data" to found)
    }

    /**
     * The firmware image of a version some charger is to run, Base64-encoded. The stand-in's image
     * is made from the version: a header naming it, then a byte pattern, 4 KB in all.
     */
    fun firmware(user: Store.User, request: Request): Reply {
        val version = request.params["version"]!!
        if (store.chargers.none { it.obj("specification").text("expectedFirmware") == version })
            return reply(404, "No firmware $version")
        return reply(200, "Firmware $version", "data" to Base64.getEncoder().encodeToString(firmwareImage(version)))
    }

    /** A charger reports its OTA outcome: the status and the version it now runs. */
    fun otaStatus(user: Store.User, request: Request): Reply {
        val charger = store.charger(request.params["chargerId"]) ?: return reply(404, "charger not found")
        val specification = charger.obj("specification")
        request.field("status")?.let { specification.addProperty("otaStatus", it) }
        request.field("version")?.let { specification.addProperty("firmware", it) }
        return reply(200, "OTA status updated", "data" to view(charger))
    }

    /** The energy meter reading the owner's app read from the charger; the answer is the charger. */
    fun syncInfo(user: Store.User, request: Request): Reply {
        val charger = store.charger(request.params["chargerId"]) ?: return reply(404, "charger not found")
        if (ownerOf(charger) != user.id) return reply(403, "Only the owner can sync this charger")
        val energy = request.body.get("energyConsumed")?.asLong ?: return reply(400, "energyConsumed is required")
        charger.obj("specification").addProperty("energyConsumed", energy)
        charger.obj("specification").addProperty("lastSync", Instant.now().toString())
        return reply(200, "Sync info saved", "data" to view(charger))
    }

    /** The charger models, one per model id of the known chargers. */
    fun types(user: Store.User, request: Request): Reply =
        reply(200, "Charger models", "data" to models().values.toList())

    private fun models(): Map<String, JsonObject> = store.chargers.map { it.obj("chargerType") }
        .associateBy { it.text("modelId")!! }.mapValues { (_, type) ->
            json("powerRating" to type.obj("powerRating"), "current" to type.obj("current"), "voltage" to type.obj("voltage"),
                "deleted" to false, "modelName" to type.text("modelName"), "modelId" to type.text("modelId"),
                "manufacturerName" to type.text("manufacturerName"), "mode" to type.text("mode"),
                "communicationProtocol" to type.text("communicationProtocol"), "connectorType" to type.text("connectorType"),
                "createdAt" to "2024-01-01T00:00:00.000Z", "updatedAt" to "2024-01-01T00:00:00.000Z")
        }

    /** A new charger of a known model, owned by the user; the id and the BLE name must be new. */
    fun register(user: Store.User, request: Request): Reply {
        val body = request.body
        val charger = body.getAsJsonObject("charger") ?: return reply(400, "charger is required")
        val specification = body.getAsJsonObject("specification") ?: return reply(400, "specification is required")
        val chargerId = charger.text("chargerId") ?: return reply(400, "chargerId is required")
        val type = models()[charger.text("modelId")] ?: return reply(400, "Unknown model ${charger.text("modelId")}")
        if (store.charger(chargerId) != null) return reply(409, "Charger $chargerId is already registered")
        if (store.chargers.any { it.obj("specification").text("bleName") == specification.text("bleName") })
            return reply(409, "Charger ${specification.text("bleName")} is already registered")
        listOf("bleMac", "bleName", "key").forEach { if (specification.text(it) == null) return reply(400, "$it is required") }
        val stored = JsonObject().apply {
            addProperty("ownerId", user.id)
            add("charger", charger.deepCopy().apply {
                addProperty("chargerStatus", "AVAILABLE"); addProperty("isInitialised", true)
                addProperty("isRupeeCharger", false); add("sharings", JsonArray()); add("images", JsonArray())
            })
            add("chargerType", type.deepCopy().apply {
                listOf("deleted", "createdAt", "updatedAt").forEach { remove(it) }
            })
            listOf("availability", "incharge", "paymentDetails", "station").forEach { add(it, body.get(it)?.deepCopy() ?: JsonObject()) }
            add("specification", specification.deepCopy().apply {
                addProperty("expectedFirmware", text("firmware")); addProperty("otaStatus", "UPDATED")
            })
        }
        store.chargers.add(stored)
        return reply(201, "Charger registered", "data" to view(stored))
    }

    /** The owner shares a charger with phones; the list given replaces the earlier one. */
    fun share(user: Store.User, request: Request): Reply {
        val charger = store.charger(request.field("chargerId")) ?: return reply(404, "charger not found")
        if (ownerOf(charger) != user.id) return reply(403, "Only the owner can share this charger")
        val sharings = JsonArray()
        request.body.getAsJsonArray("sharings")?.forEach {
            val phone = it.asJsonObject.text("phone") ?: return reply(400, "phone is required")
            sharings.add(json("_id" to store.newId("share"), "name" to it.asJsonObject.text("name"), "phone" to phone))
        }
        charger.obj("charger").add("sharings", sharings)
        return reply(201, "Charger shared with ${sharings.size()} users", "data" to json("sharings" to sharings))
    }

    /** The map service key the app keeps (the stand-in's own value, no real service behind it). */
    fun key(user: Store.User, request: Request): Reply = Reply(200, json("status" to 200, "key" to PLACES_KEY))

    companion object {
        const val PLACES_KEY = "stand-in-places-key"

        fun firmwareImage(version: String): ByteArray {
            val header = "BOLT-FW $version\n".toByteArray()
            return header + ByteArray(4096 - header.size) { (it * 31 + version.hashCode()).toByte() }
        }
    }
}
