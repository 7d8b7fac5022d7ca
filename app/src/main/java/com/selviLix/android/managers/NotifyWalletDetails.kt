/*
 * Hands the given wallet, which may be null, to every registered callback on the main thread.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.Wallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WalletManager.notifyWalletDetails(wallet: Wallet?) {
    withContext(Dispatchers.Main) {
        callbacks.forEach { it.onWalletDetails(wallet) }
    }
}
