/*
 * Hands the newly added payment account to the manager's callback unchanged, or returns null when
 * no callback is registered.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.PaymentAccount
import kotlinx.coroutines.CoroutineScope

final class NotifyPaymentAccountAdded internal constructor(
    private val manager: BoltManager,
    private val paymentAccount: PaymentAccount
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit? = manager.callback?.onPaymentAccountAdded(paymentAccount)
}
