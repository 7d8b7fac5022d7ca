/*
 * Tells the sync callback, in a localized message, that updating the charger failed.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R

internal class ChargerUpdateSyncFailedLambda(
    private val boltManager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend operator fun invoke() {
        // A null callback means the failure is silently dropped.
        val callback = boltManager.callback
        if (callback != null) {
            // Use localized message from BoltUser's context
            val message = boltUser.context.getString(R.string.failed_to_update_charger)
            callback.onSyncFailed(message)
        }
    }
}
