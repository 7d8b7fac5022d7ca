/*
 * Drops restricted entries from the nearest-charger data, converts the rest through the manager,
 * and passes the list to the manager's callback when one is set.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.NearestChargersListModel
import kotlinx.coroutines.CoroutineScope

class NearestChargersNotifier(
    private val chargersData: List<NearestChargersListModel.ChargersListData>,
    private val manager: BoltManager
){
    suspend operator fun invoke(coroutineScope: CoroutineScope){
        val chargers = chargersData
            .filterNot {
            // Restricted chargers are removed before conversion, so an all-restricted input still
            // delivers an empty list.
            manager.isRestrictedCharger(
                it.charger.chargerId
            )
        }.map {
            manager.toNearestChargersListOnMap(it)
        }.toCollection(ArrayList())
        manager.callback
            ?.onNearestChargersListAvailable(chargers)
    }
}
