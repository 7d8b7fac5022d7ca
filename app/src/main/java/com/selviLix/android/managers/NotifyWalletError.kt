/*
 * Sends an exception's message to every callback and logs the full exception, both on the main
 * thread.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun WalletManager.notifyWalletError(e: Exception) {
    withContext(Dispatchers.Main) {
        callbacks.forEach { it.onError(e.message) }
        Timber.e(e)
    }
}
