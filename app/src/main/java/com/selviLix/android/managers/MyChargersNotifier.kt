/*
 * Converts raw charger records to the manager's charger type one by one, keeping their order, and
 * delivers them as an ArrayList to the manager's callback.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.ChargersModel
import kotlinx.coroutines.CoroutineScope

class MyChargersNotifier(
    private val myChargers: List<ChargersModel.ChargerData>,
    private val manager: BoltManager
){
    suspend operator fun invoke(coroutineScope: CoroutineScope){
        // The mapping runs even when no callback is set, and an empty input gives an empty list.
        val chargers = myChargers.map {
            manager.mapToCharger(it)
        }.toCollection(ArrayList())
        manager.callback
            ?.onMyChargersAvailable(chargers)
    }
}
