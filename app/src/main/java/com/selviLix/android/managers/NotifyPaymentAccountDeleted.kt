/*
 * Reports a successful payment-account deletion to the manager's callback, with a localized
 * confirmation string taken from the user's context.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import kotlinx.coroutines.CoroutineScope

final class NotifyPaymentAccountDeleted internal constructor(
    private val manager: BoltManager,
    private val boltUser: BoltUser
) {
    // The message is only resolved when a callback is registered.
    suspend fun runSuspend(scope: CoroutineScope): Unit? =
        manager.callback?.let { callback ->
            val message =  boltUser.context.getString(R.string.payment_account_deleted_success)
            // Unlike the failure notice, success goes through the dedicated
            // onPaymentAccountDeleted hook, which receives the message text rather than an
            // account.
            callback.onPaymentAccountDeleted(message)
        }
}
