/*
 * Creates a wallet for the user through the repository, maps the raw model into a Wallet, and
 * hands it to WalletCreatedNotifier on the main dispatcher; any exception, including one from the
 * mapper, goes to WalletErrorNotifier.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateWalletLambda(private val `$boltUser`: BoltUser, private val `$userToken`: String) {
    suspend fun runSuspend() {
        try {
            val model = WalletManager.repository.createWallet(
                `$boltUser`.userId,
                `$boltUser`.apiToken,
                `$userToken`
            )
            val wallet =
                WalletManager.walletNetworkMapper(model)
            withContext(Dispatchers.Main) { WalletCreatedNotifier(wallet).runSuspend() }
        } catch (exc: Exception) {
            withContext(Dispatchers.Main) { WalletErrorNotifier(`$boltUser`, exc).runSuspend() }
        }
    }
}
