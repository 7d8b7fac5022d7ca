/*
 * Delivers a newly created Wallet to each registered callback's onWalletCreated.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.Wallet

internal class WalletCreatedNotifier(private val `$wallet`: Wallet) {
    suspend fun runSuspend() {
        WalletManager.callbacks.forEach { it.onWalletCreated(`$wallet`) }
    }
}
