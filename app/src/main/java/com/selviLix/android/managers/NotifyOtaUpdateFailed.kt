/*
 * Reports a failed charger update to the manager's OTA callback, using a localized string resolved
 * through the user's context.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import kotlinx.coroutines.CoroutineScope

final class NotifyOtaUpdateFailed internal constructor(
    private val manager: BoltManager,
    private val boltUser: BoltUser
) {
    // The message is only resolved when an OTA callback is registered.
    suspend fun runSuspend(scope: CoroutineScope): Unit? =
        manager.otaCallback?.let { otaCallback ->
            val message =  boltUser.context.getString(R.string.failed_to_update_charger)
            // The result is whatever the callback returns; without an OTA callback, the whole
            // expression is null.
            otaCallback.onOtaUpdateFailed(message)
        }
}
