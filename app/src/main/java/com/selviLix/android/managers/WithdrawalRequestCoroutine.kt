/*
 * Asks the repository to create a withdrawal request for the given amount, then passes the new
 * request's id and the server's message to every callback on the main thread.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun WalletManager.withdrawalRequestCoroutine(
    boltUser: BoltUser,
    amount: Int,
    userToken: String
) {
    try {
        val modal = repository.createWithdrawalRequest(
            boltUser.userId,
            amount,
            boltUser.apiToken,
            userToken
        )
        withContext(Dispatchers.Main) {
            callbacks.forEach {
                it.onWithdrawalRequestCreated(
                    modal.data.id,
                    modal.message
                )
            }
        }
    } catch (e: Exception) {
        // On failure, the exception is logged and callbacks get only its message, which may be
        // null.
        withContext(Dispatchers.Main) {
            Timber.e(e)
            callbacks.forEach {
                it.onError(e.message)
            }
        }
    }
}
