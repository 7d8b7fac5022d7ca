package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.ChargersOnMapModel

internal fun deliverChargersOnMap(manager: BoltManager, chargersOnMaps: List<ChargersOnMapModel.ChargerData>) {
    // Test chargers are left out of the map
    val mappedChargers = chargersOnMaps
        .filter { !manager.isTestCharger(it.charger.chargerId) }
        .map { manager.boltChargersOnMapNetworkMapper(it) }
        .toCollection(ArrayList())

    // Always a fresh ArrayList, empty when the input is empty or every charger was a test one.
    manager.callback?.onChargersAvailable(mappedChargers)
}
