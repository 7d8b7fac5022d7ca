/*
 * Passes the stored payment account list to the manager's callback as the same instance, without
 * copying or filtering it, when a callback is set.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.PaymentAccount
import kotlinx.coroutines.CoroutineScope

class PaymentAccountsNotifier(
    private val manager: BoltManager,
    private val accounts: ArrayList<PaymentAccount>
){
    suspend operator fun invoke(coroutineScope: CoroutineScope){
        manager.callback
            ?.onPaymentAccountsAvailable(accounts)
    }
}
