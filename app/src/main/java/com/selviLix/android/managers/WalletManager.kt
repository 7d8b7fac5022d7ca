/*
 * Runs a user's wallet operations against BoltRepositoryV3 and reports each outcome to the
 * registered listeners. Each request method first reads the user token from the "userPrefs"
 * preferences. When the token is absent the method returns silently and no callback fires.
 * Otherwise it starts a coroutine on the IO dispatcher, calls the repository there, maps network
 * models to app models and switches to the main dispatcher to notify every Callback in the shared
 * set. Exceptions from the network call, a status check or a listener are caught and delivered to
 * all listeners as onError on the main dispatcher. The nested fetcher classes do similar work as
 * suspend functions, for callers that supply their own coroutine and token.
 */
package com.selviLix.android.managers

import android.content.Context
import com.selviLix.android.BoltUser
import com.selviLix.android.api.v3.data.AddMoneyToWalletModel
import com.selviLix.android.api.v3.data.CreateWalletModel
import com.selviLix.android.api.v3.data.GetWalletDetailsModel
import com.selviLix.android.api.v3.data.OrderStatusModel
import com.selviLix.android.api.v3.data.WalletTransactionsModel
import com.selviLix.android.data.AddMoneyResponse
import com.selviLix.android.data.Transaction
import com.selviLix.android.data.Wallet
import com.selviLix.android.repository.BoltRepositoryV3
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import timber.log.Timber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One instance holds one repository and one listener set for the whole process. Every listener
 * therefore sees every result, not only the results of requests it started itself.
 */
object WalletManager {
    internal val repository = BoltRepositoryV3()
    /**
     * Listeners registered here receive the outcome of every request. Because this is a HashSet,
     * adding the same listener twice keeps one entry, so it is notified once and one
     * removeCallback call unregisters it.
     */
    internal val callbacks = HashSet<Callback>()

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun createWallet(boltUser: BoltUser) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // A missing token ends the call here without notifying anyone, so listeners waiting for a
        // result get neither success nor onError.
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        // A fresh scope is created for each call and is not kept. The request therefore cannot be
        // cancelled from here and keeps running after the caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The repository throws the server's message on any status but 201.
                val response = repository.createWallet(boltUser.userId, boltUser.apiToken, userToken)

                withContext(Dispatchers.Main) {
                    // An exception thrown by a listener during notification is caught by the outer
                    // catch and reported to all listeners as an error.
                    callbacks.forEach {
                        // The mapper runs inside the loop, so each listener gets its own Wallet
                        // instance, and with no listeners nothing is mapped.
                        it.onWalletCreated(walletNetworkMapper(response))
                    }
                }
            } catch (e: Exception) {
                // e.message may be null, for an exception built without a message, which is why
                // onError takes a nullable String.
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it.onError(e.message) }
                }
            }
        }
    }

    /**
     * Wallet._id is filled from the network `_id` and Wallet.id from the network `id`. The other
     * walletNetworkMapper overloads keep the same mapping.
     */
    internal fun walletNetworkMapper(walletFromNetwork: CreateWalletModel.Details): Wallet {
        return Wallet(
            customerId = walletFromNetwork.customerId,
            _id = walletFromNetwork._id,
            id = walletFromNetwork.id,
            timestamp = walletFromNetwork.timestamp,
            v = walletFromNetwork.v,
            walletBalance = walletFromNetwork.walletBalance
        )
    }

    /**
     * amount is passed through unchanged, with no range check here, so zero or negative values
     * reach the repository as given.
     */
    fun addAmountToWallet(boltUser: BoltUser, amount: Int) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        // These checks run on the caller's thread before any coroutine starts. Their onError calls
        // are therefore made synchronously on that thread, not posted to the main dispatcher.
        if (boltUser.email.isNullOrEmpty() || boltUser.phoneNumber.isNullOrEmpty()) {
            callbacks.forEach { it.onError("No email or phone number found") }
            return
        }
        // Only null is rejected for the first name, so an empty string passes, unlike email and
        // phone, where empty also fails.
        if (boltUser.firstName == null) {
            callbacks.forEach { it.onError("No first name found") }
            return
        }

        // The body carries only the app's package name. The user details and the amount go to the
        // repository as separate arguments.
        val payload = JsonObject().apply { addProperty("packageName", context.packageName) }
        val requestBody = payload.toString().toRequestBody("application/json".toMediaTypeOrNull())

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val addMoneyResponse = repository.addMoneyToWallet(
                    boltUser.userId,
                    boltUser.email!!,
                    boltUser.phoneNumber!!,
                    boltUser.firstName!!,
                    amount,
                    boltUser.apiToken,
                    userToken,
                    requestBody
                )

                withContext(Dispatchers.Main) {
                    // The repository returns only a 201, an order created and not yet paid, so
                    // no wallet is passed. Any other code becomes onError.
                    when (addMoneyResponse.status) {
                        201 -> {
                            // Mapped once and shared by all listeners, unlike createWallet, where
                            // each listener gets its own copy.
                            val pendingResponse = addMoneyNetworkMapper(addMoneyResponse.data)
                            callbacks.forEach {
                                it.onPaymentPending(pendingResponse, addMoneyResponse.message)
                            }
                        }

                        else -> throw Exception(addMoneyResponse.message)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it.onError(e.message) }
                }
            }
        }
    }

    /**
     * Copies every field one to one and rebuilds the nested customer, meta, payments, refunds and
     * settlements objects, of which the last three keep only their url. The overload for
     * OrderStatusModel.OrderData has the same body, so a field added to AddMoneyResponse must be
     * filled in both.
     */
    internal fun addMoneyNetworkMapper(response: AddMoneyToWalletModel.Data): AddMoneyResponse {
        return AddMoneyResponse(
            cfOrderId = response.cfOrderId,
            customerDetails = AddMoneyResponse.CustomerDetails(
                customerEmail = response.customerDetails.customerEmail,
                customerId = response.customerDetails.customerId,
                customerName = response.customerDetails.customerName,
                customerPhone = response.customerDetails.customerPhone
            ),
            entity = response.entity,
            orderAmount = response.orderAmount,
            orderCurrency = response.orderCurrency,
            orderExpiryTime = response.orderExpiryTime,
            orderId = response.orderId,
            orderMeta = AddMoneyResponse.OrderMeta(
                notifyUrl = response.orderMeta.notifyUrl,
                paymentMethods = response.orderMeta.paymentMethods,
                returnUrl = response.orderMeta.returnUrl
            ),
            orderNote = response.orderNote,
            orderSplits = response.orderSplits,
            orderStatus = response.orderStatus,
            orderTags = response.orderTags,
            orderToken = response.orderToken,
            paymentLink = response.paymentLink,
            payments = AddMoneyResponse.Payments(response.payments.url),
            refunds = AddMoneyResponse.Refunds(response.refunds.url),
            settlements = AddMoneyResponse.Settlements(response.settlements.url)
        )
    }

    /**
     * The result pairs the mapped order with the wallet data returned alongside it.
     */
    fun getOrderStatus(boltUser: BoltUser, orderId: String) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The repository throws the server's message on any status but 201.
                val response = repository.getOrderStatus(boltUser.userId, orderId, boltUser.apiToken, userToken)

                withContext(Dispatchers.Main) {
                    // Only the exact, case-sensitive status "Success" notifies listeners. Any
                    // other order status completes with no callback at all.
                    if (response.orderData.orderStatus == "Success") {
                        // Both mappers run once per listener, so each listener receives its own
                        // objects.
                        callbacks.forEach {
                            it.onAmountAddedToWallet(
                                addMoneyNetworkMapper(response.orderData),
                                walletNetworkMapper(response.walletData)
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it.onError(e.message) }
                }
            }
        }
    }

    /**
     * Same mapping as the AddMoneyToWalletModel.Data overload, so an order read back from the
     * status call reaches listeners in the same AddMoneyResponse shape as a freshly created one.
     */
    internal fun addMoneyNetworkMapper(response: OrderStatusModel.OrderData): AddMoneyResponse {
        return AddMoneyResponse(
            cfOrderId = response.cfOrderId,
            customerDetails = AddMoneyResponse.CustomerDetails(
                customerEmail = response.customerDetails.customerEmail,
                customerId = response.customerDetails.customerId,
                customerName = response.customerDetails.customerName,
                customerPhone = response.customerDetails.customerPhone
            ),
            entity = response.entity,
            orderAmount = response.orderAmount,
            orderCurrency = response.orderCurrency,
            orderExpiryTime = response.orderExpiryTime,
            orderId = response.orderId,
            orderMeta = AddMoneyResponse.OrderMeta(
                notifyUrl = response.orderMeta.notifyUrl,
                paymentMethods = response.orderMeta.paymentMethods,
                returnUrl = response.orderMeta.returnUrl
            ),
            orderNote = response.orderNote,
            orderSplits = response.orderSplits,
            orderStatus = response.orderStatus,
            orderTags = response.orderTags,
            orderToken = response.orderToken,
            paymentLink = response.paymentLink,
            payments = AddMoneyResponse.Payments(response.payments.url),
            refunds = AddMoneyResponse.Refunds(response.refunds.url),
            settlements = AddMoneyResponse.Settlements(response.settlements.url)
        )
    }

    internal fun walletNetworkMapper(walletFromNetwork: OrderStatusModel.WalletData): Wallet {
        return Wallet(
            customerId = walletFromNetwork.customerId,
            _id = walletFromNetwork._id,
            id = walletFromNetwork.id,
            timestamp = walletFromNetwork.timestamp,
            v = walletFromNetwork.v,
            walletBalance = walletFromNetwork.walletBalance
        )
    }

    fun getWallet(boltUser: BoltUser) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The repository throws the server's message on any status but 200 and 400 (no
                // wallet: null).
                val response = repository.getWalletDetails(boltUser.userId, boltUser.apiToken, userToken)

                withContext(Dispatchers.Main) {
                    callbacks.forEach {
                        // A null from the mapper is delivered as onWalletDetails(null), a normal
                        // result and not an error, so listeners must handle a user without a
                        // wallet.
                        it.onWalletDetails(walletNetworkMapper(response))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it.onError(e.message) }
                }
            }
        }
    }

    /**
     * Returns null exactly when the input is null. A non-null input always yields a Wallet.
     */
    internal fun walletNetworkMapper(walletFromNetwork: GetWalletDetailsModel.Data?): Wallet? {
        return walletFromNetwork?.let {
            Wallet(
                customerId = it.customerId,
                _id = it._id,
                id = it.id,
                timestamp = it.timestamp,
                v = it.v,
                walletBalance = it.walletBalance
            )
        }
    }

    fun getWalletTransactions(boltUser: BoltUser) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The repository throws the server's message on any status but 200.
                val response = repository.getWalletTransactions(boltUser.userId, boltUser.apiToken, userToken)

                withContext(Dispatchers.Main) {
                    callbacks.forEach {
                        // The list is mapped again for each listener. An empty response gives each
                        // listener an empty list rather than onError.
                        it.onWalletTransactions(response.map { transaction -> walletTransactionsNetworkMapper(transaction) })
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it.onError(e.message) }
                }
            }
        }
    }

    /**
     * One-to-one copy, in which refundId and withdrawalId are passed through as given whatever the
     * transaction type.
     */
    internal fun walletTransactionsNetworkMapper(transactionsFromNetwork: WalletTransactionsModel.Data.Transaction): Transaction {
        return Transaction(
            amount = transactionsFromNetwork.amount,
            customerId = transactionsFromNetwork.customerId,
            id = transactionsFromNetwork.id,
            orderId = transactionsFromNetwork.orderId,
            status = transactionsFromNetwork.status,
            timestamp = transactionsFromNetwork.timestamp,
            type = transactionsFromNetwork.type,
            category = transactionsFromNetwork.category,
            paymentMode = transactionsFromNetwork.paymentMode,
            refundId = transactionsFromNetwork.refundId,
            withdrawalId = transactionsFromNetwork.withdrawalId
        )
    }

    /**
     * Unlike the other request methods, this one takes the context and ids directly rather than a
     * BoltUser, so the caller chooses which user id and app token the request uses.
     */
    fun useFromWallet(
        context: Context,
        amount: Int,
        userId: String,
        appToken: String,
        chargerId: String
    ) {
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        // The charger id travels in the JSON body, while the amount and ids go to the repository
        // as separate arguments.
        val bodyJSON = JsonObject().apply { addProperty("chargerId", chargerId) }
        val requestBody = bodyJSON.toString().toRequestBody("application/json".toMediaTypeOrNull())

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val debitFromWalletResponse = repository.useFromWallet(
                    amount,
                    userId,
                    appToken,
                    userToken,
                    requestBody
                )

                withContext(Dispatchers.Main) {
                    // A non-200 model is turned into an exception inside the main block. It
                    // propagates out of withContext into the catch below, so listeners get onError
                    // carrying the server's message.
                    if (debitFromWalletResponse.status != 200) {
                        throw Exception(debitFromWalletResponse.message)
                    }

                    callbacks.forEach {
                        // transcationId from the response is what listeners receive as
                        // referenceId.
                        it.onAmountDebitedFromWallet(
                            debitFromWalletResponse.data.transcationId,
                            debitFromWalletResponse.message
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it.onError(e.message) }
                }
            }
        }
    }

    /**
     * bookingId, amount and remarks are forwarded unchanged, with no check made on them here.
     */
    fun createRefundRequest(
        boltUser: BoltUser,
        bookingId: String,
        amount: Int,
        remarks: String
    ) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = repository.createRefundRequest(
                    boltUser.userId,
                    bookingId,
                    amount,
                    remarks,
                    boltUser.apiToken,
                    userToken
                )

                withContext(Dispatchers.Main) {
                    // Same pattern as useFromWallet: only status 200 reaches
                    // onRefundRequestCreated, and any other status becomes onError with
                    // response.message.
                    if (response.status != 200) {
                        throw Exception(response.message)
                    }

                    callbacks.forEach {
                        it.onRefundRequestCreated(response.data.transcationId, response.message)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it.onError(e.message) }
                }
            }
        }
    }

    /**
     * Only the token lookup happens in this method. The request and any notification are left to
     * withdrawalRequestCoroutine, run on the IO dispatcher.
     */
    fun createWithdrawalRequest(boltUser: BoltUser, amount: Int) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            withdrawalRequestCoroutine(boltUser, amount, userToken)
        }
    }

    /**
     * Every method has an empty default body, so a listener overrides only the events it needs.
     * The request methods above that notify directly do so on the main dispatcher, apart from the
     * validation errors of addAmountToWallet, which arrive on the caller's thread.
     */
    interface Callback {
        fun onWalletCreated(wallet: Wallet) {}
        fun onAmountAddedToWallet(addMoneyResponse: AddMoneyResponse, updatedWallet: Wallet) {}
        /**
         * Both arguments are nullable in the signature, though addAmountToWallet passes a mapped,
         * non-null order.
         */
        fun onPaymentPending(addMoneyResponse: AddMoneyResponse?, message: String?) {}
        fun onWalletDetails(wallet: Wallet?) {}
        fun onWalletTransactions(transactions: List<Transaction>) {}
        fun onAmountDebitedFromWallet(referenceId: String, message: String) {}
        fun onRefundRequestCreated(referenceId: String, message: String) {}
        fun onWithdrawalRequestCreated(referenceId: String, message: String) {}
        /**
         * For caught failures the message comes from Exception.message, so it can be null.
         */
        fun onError(message: String?) {}
    }

    /**
     * A suspend counterpart of getWallet for a caller that already has a coroutine and the user
     * token. As a class nested in an object, it uses the shared repository and mappers directly.
     * Results go to notifyWalletDetails and notifyWalletError on the main dispatcher rather than
     * through the callbacks loop.
     */
    class WalletDetailsFetcher(private val boltUser: BoltUser, private val userToken: String) {
        /**
         * Must be called from a coroutine. The repository call runs on the caller's dispatcher,
         * since nothing here switches to IO.
         */
        suspend fun runSuspend() {
            try {
                val data = repository.getWalletDetails(
                    boltUser.userId,
                    boltUser.apiToken,
                    userToken
                )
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

    /**
     * Suspend counterpart of getWalletTransactions, also run on the caller's dispatcher. One list
     * is built, the same instance goes to every listener, and failures are logged with Timber
     * before onError.
     */
    class WalletTransactionsFetcher(private val boltUser: BoltUser, private val userToken: String) {
        suspend fun runSuspend() {
            try {
                val walletTransactions = repository.getWalletTransactions(
                    boltUser.userId, boltUser.apiToken, userToken
                )

                val allTransactions = ArrayList<Transaction>()
                for (model in walletTransactions) {
                    allTransactions.add(walletTransactionsNetworkMapper(model))
                }

                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onWalletTransactions(allTransactions)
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

    /**
     * Suspend counterpart of useFromWallet, where the caller supplies the token and a ready
     * request body. Here the status is not checked: any returned model is reported through
     * onAmountDebitedFromWallet. Only an exception from the call or from reading data reaches
     * onError.
     */
    class WalletDebitRequester(private val amount: Int, private val userId: String, private val appToken: String, private val userToken: String, private val requestBody: RequestBody) {
        suspend fun runSuspend() {
            try {
                val useFromWalletModel = repository.useFromWallet(
                    amount,
                    userId,
                    appToken,
                    userToken, requestBody
                )
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onAmountDebitedFromWallet(
                            useFromWalletModel.data.transcationId,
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
