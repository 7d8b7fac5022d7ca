/*
 * Passes earnings to the manager's callback; nothing happens when no callback is set.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.Earning

internal fun deliverEarnings(manager: BoltManager, earnings: ArrayList<Earning>) {
    manager.callback?.onEarningsAvailable(earnings)
}
