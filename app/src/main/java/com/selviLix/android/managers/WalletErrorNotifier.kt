/*
 * Sends every callback the app's fixed server error string instead of the exception text, then
 * logs the exception.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import timber.log.Timber

internal class WalletErrorNotifier(private val `$boltUser`: BoltUser, private val `$exc`: Exception) {
    suspend fun runSuspend() {
        WalletManager.callbacks.forEach { it.onError(`$boltUser`.context.getString(R.string.server_error)) }
        Timber.e(`$exc`)
    }
}
