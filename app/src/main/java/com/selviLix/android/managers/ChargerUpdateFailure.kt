/*
 * Reports a failed charger update to the callback with a localized message taken from the user's
 * context.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R

internal class ChargerUpdateFailure(
    private val manager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend fun run() {
        manager.callback?.onError(boltUser.context.getString(R.string.failed_to_update_charger))
    }
}
