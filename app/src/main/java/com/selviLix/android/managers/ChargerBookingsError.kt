/*
 * Reports a fixed error text to the manager's callback, if one is set.
 */
package com.selviLix.android.managers

internal fun deliverBookingsError(manager: BoltManager) {
    manager.callback?.onError("Failed to Fetch Earning")
}
