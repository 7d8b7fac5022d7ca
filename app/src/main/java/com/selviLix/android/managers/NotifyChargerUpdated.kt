/*
 * Converts the stored charger data with the manager's mapToCharger and passes the result to the
 * callback's onChargerUpdated.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.ChargersModel
import kotlinx.coroutines.CoroutineScope

final class NotifyChargerUpdated internal constructor(
    private val manager: BoltManager,
    private val chargerData: ChargersModel.ChargerData
) {
    /**
     * The conversion runs only when a callback is registered; without one, the call returns null.
     */
    suspend fun runSuspend(scope: CoroutineScope): Unit? = manager.callback?.onChargerUpdated(manager.mapToCharger(chargerData))
}
