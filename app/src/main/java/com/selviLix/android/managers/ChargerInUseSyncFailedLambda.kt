/*
 * Tells the sync callback, in a localized message, that the charger is in use.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R

internal class ChargerInUseSyncFailedLambda(
    private val boltManager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend operator fun invoke() {
        // A null callback means the failure is silently dropped.
        val callback = boltManager.callback
        if (callback != null) {
            // Use localized message from BoltUser's context
            val message = boltUser.context.getString(R.string.cannot_update_charger_when_in_use)
            callback.onSyncFailed(message)
        }
    }
}
