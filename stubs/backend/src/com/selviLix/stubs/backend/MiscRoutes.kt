package com.selviLix.stubs.backend

/**
 * Stand-in back end: the miscellaneous service, `https://misc.charging.example/misc/`
 * (BoltMiscellaneousServiceV3): the vehicle list and the rupee-campaign check of a charger.
 */
fun installMiscRoutes(backEnd: BackEnd) {
    val store = backEnd.store
    backEnd.service("misc.charging.example").apply {
        // `search` matches any part of a vehicle's type, model or company; without it, all vehicles.
        get("misc/vehicles") { request ->
            val key = request.query["search"]?.trim()?.lowercase().orEmpty()
            val found = store.vehicles.filter { vehicle ->
                listOf("type", "model", "company").any { vehicle.get(it).asString.lowercase().contains(key) }
            }
            reply(200, "${found.size} vehicles", "data" to found)
        }
        get("misc/isRupeeCharger") { request ->
            val charger = store.charger(request.query["chargerId"])?.getAsJsonObject("charger")
                ?: return@get reply(404, "charger not found")
            reply(200, "Charger found", "data" to json(
                "chargerId" to charger.get("chargerId").asString,
                "isRupeeCharger" to charger.get("isRupeeCharger").asBoolean.toString()
            ))
        }
    }
}
