/*
 * Reports a failure to fetch the payment account to the callback, using a localized string from
 * the user's context.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R

internal class PaymentAccountsFailure(
    private val manager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend fun run() {
        manager.callback?.onError(boltUser.context.getString(R.string.failed_to_get_payment_account))
    }
}
