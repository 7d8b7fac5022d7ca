/*
 * Reports a failed payment-account deletion through the manager's generic error callback, with a
 * localized message taken from the user's context.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import kotlinx.coroutines.CoroutineScope

final class NotifyPaymentAccountDeleteError internal constructor(
    private val manager: BoltManager,
    private val boltUser: BoltUser
) {
    // The message is only resolved when a callback is registered.
    suspend fun runSuspend(scope: CoroutineScope): Unit? =
        manager.callback?.let { callback ->
            val message =  boltUser.context.getString(R.string.failed_to_delete_payment_account)
            // This goes through onError rather than a deletion-specific hook, so the receiver sees
            // it like any other error.
            callback.onError(message)
        }
}
