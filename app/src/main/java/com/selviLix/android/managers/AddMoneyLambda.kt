/*
 * Adds money to a user's wallet through the repository, maps the response data, and notifies
 * callbacks on the main dispatcher: onPaymentPending with the mapped result and server message on
 * success, WalletErrorNotifier otherwise.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import timber.log.Timber

internal class AddMoneyLambda(
    private val `$boltUser`: BoltUser,
    private val `$amount`: Int,
    private val `$userToken`: String,
    private val `$requestBody`: RequestBody
) {
    suspend fun runSuspend() {
        try {
            // A null email, phone number or first name makes !! throw before the request is made,
            // and that lands in the catch below.
            val model = WalletManager.repository.addMoneyToWallet(
                `$boltUser`.userId,
                `$boltUser`.email!!,
                `$boltUser`.phoneNumber!!,
                `$boltUser`.firstName!!,
                `$amount`,
                `$boltUser`.apiToken,
                `$userToken`,
                `$requestBody`
            )
            val addMoney =
                WalletManager.addMoneyNetworkMapper(model.data)
            withContext(Dispatchers.Main) {
                WalletManager.callbacks.forEach { it.onPaymentPending(addMoney, model.message) }
            }
        } catch (exc: Exception) {
            Timber.e(exc)
            withContext(Dispatchers.Main) { WalletErrorNotifier(`$boltUser`, exc).runSuspend() }
        }


    }
}
