/*
 * Passes a single charger fetched by id to the manager's callback, if one is set.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.BoltCharger

internal fun deliverChargerById(manager: BoltManager, charger: BoltCharger) {
    manager.callback?.onChargerById(charger)
}
