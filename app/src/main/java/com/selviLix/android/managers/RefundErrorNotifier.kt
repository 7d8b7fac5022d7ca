/*
 * Logs a refund failure, then sends its exception message, which may be null, to each callback.
 */
package com.selviLix.android.managers

import timber.log.Timber

internal class RefundErrorNotifier(private val `$exc`: Exception) {
    suspend fun runSuspend() {
        Timber.e(`$exc`)
        WalletManager.callbacks.forEach {
            it.onError(`$exc`.message)
        }
    }
}
