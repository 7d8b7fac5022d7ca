package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.data.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import timber.log.Timber

object WalletManager {
    class WalletDetailsFetcher(private val boltUser: BoltUser, private val userToken: String) {
        suspend fun runSuspend() {
            try {
                val data = repository.getWalletDetails(
                    boltUser.userId,
                    boltUser.apiToken,
                    userToken
                )
                // Mapping stays off the main thread; if the mapper throws, the catch reports it as
                // an error and no details are delivered.
                val wallet = walletNetworkMapper(data)
                withContext(Dispatchers.Main) {
                    notifyWalletDetails(wallet)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    notifyWalletError(e)
                }
            }
        }
    }

    class WalletTransactionsFetcher(private val boltUser: BoltUser, private val userToken: String) {
        suspend fun runSuspend() {
            try {
                val walletTransactions = repository.getWalletTransactions(
                    boltUser.userId, boltUser.apiToken, userToken
                )

                // The whole list is mapped before any callback runs, so every callback gets the
                // same complete list; an empty response still notifies with an empty list.
                val allTransactions = ArrayList<Transaction>()
                for (model in walletTransactions) {
                    allTransactions.add(walletTransactionsNetworkMapper(model))
                }

                // Callbacks are only invoked on the main thread, one after another.
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onWalletTransactions(allTransactions)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Timber.e(e)
                    for (callback in callbacks) {
                        // e.message can be null, so callbacks may receive null here.
                        callback.onError(e.message)
                    }
                }
            }
        }
    }

    class WalletDebitRequester(private val amount: Int, private val userId: String, private val appToken: String, private val userToken: String, private val requestBody: RequestBody) {
        suspend fun runSuspend() {
            try {
                val useFromWalletModel = repository.useFromWallet(
                    amount,
                    userId,
                    appToken,
                    userToken, requestBody
                )
                // Any failure in the request arrives through onError instead of
                // onAmountDebitedFromWallet.
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onAmountDebitedFromWallet(
                            useFromWalletModel.data.id,
                            useFromWalletModel.message
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Timber.e(e)
                    for (callback in callbacks) {
                        callback.onError(e.message)
                    }
                }
            }
        }

    }
}
