/*
 * Fetches an order's status, maps its order and wallet data into app models, and passes both to
 * every callback on the main thread as money added.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.data.AddMoneyResponse
import com.selviLix.android.data.Wallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun WalletManager.orderStatusCoroutine(
    boltUser: BoltUser,
    orderId: String,
    userToken: String
) {
    try {
        val orderStatus = repository.getOrderStatus(
            boltUser.userId,
            orderId,
            boltUser.apiToken,
            userToken
        )
        val response: AddMoneyResponse = addMoneyNetworkMapper(orderStatus.orderData)
        val wallet: Wallet = walletNetworkMapper(orderStatus.walletData)
        withContext(Dispatchers.Main) {
            callbacks.forEach { it.onAmountAddedToWallet(response, wallet) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Timber.e(e)
            callbacks.forEach {
                // Any failure in the fetch or in either mapping lands here, so callbacks see a
                // pending payment with a null first argument, not an error.
                it.onPaymentPending(null, e.message)
            }
        }
    }
}
