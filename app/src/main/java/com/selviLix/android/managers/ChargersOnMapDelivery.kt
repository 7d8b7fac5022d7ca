/*
 * Filters restricted chargers out of the map data, converts the rest through the manager and
 * delivers them as an ArrayList to its callback.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.ChargersOnMapModel

internal fun deliverChargersOnMap(manager: BoltManager, chargersOnMaps: List<ChargersOnMapModel.ChargerData>) {
    // Test chargers are left out of the map
    val mappedChargers = chargersOnMaps
        .filter { !manager.isRestrictedCharger(it.charger.chargerId) }
        .map { manager.mapToChargersOnMap(it) }
        .toCollection(ArrayList())

    // The filtering and mapping above run even when no callback is set.
    manager.callback?.onChargersAvailable(mappedChargers)
}
