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
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every network result and every error reaches listeners on Dispatchers.Main, so implementations
 * can touch UI directly. The one exception is the early validation failure in addAmountToWallet.
 */
object WalletManager {
    private val repository = BoltRepositoryV3()
    /**
     * The HashSet holds each listener once; adding the same instance twice still means one
     * notification. It is iterated live, so a listener must not add or remove listeners from
     * inside a notification.
     */
    private val callbacks = HashSet<Callback>()

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun createWallet(boltUser: BoltUser) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // Without a stored token the call returns silently and no callback fires, not even
        // onError.
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        // Each call starts its own coroutine that is not tied to any lifecycle. It is not
        // cancelled when the caller goes away, so a listener still registered will be notified
        // afterwards.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = repository.createWallet(authToken = userToken)

                withContext(Dispatchers.Main) {
                    // This throw happens inside withContext(Main). It is caught by the outer
                    // catch, which turns it into onError. An exception thrown by a listener during
                    // notification takes the same path and is reported to all listeners as an
                    // error.
                    if (response.statusCode != 200) {
                        throw Exception(response.message)
                    }

                    callbacks.forEach {
                        it.onWalletCreated(walletNetworkMapper(response.data.details))
                    }
                }
            } catch (e: Exception) {
                // e.message can be null, which is why onError takes a nullable message.
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it.onError(e.message) }
                }
            }
        }
    }

    /**
     * Wallet.id is filled from the network `_id` and Wallet.idV1 from the network `id`. The other
     * walletNetworkMapper overloads keep the same mapping.
     */
    private fun walletNetworkMapper(walletFromNetwork: CreateWalletModel.Details): Wallet {
        return Wallet(
            customerId = walletFromNetwork.customerId,
            id = walletFromNetwork._id,
            idV1 = walletFromNetwork.id,
            timestamp = walletFromNetwork.timestamp,
            v = walletFromNetwork.v,
            walletBalance = walletFromNetwork.walletBalance
        )
    }

    fun addAmountToWallet(boltUser: BoltUser, amount: Int) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        // This check runs before any request and on the caller's thread. This onError is therefore
        // not posted to Main.
        if (boltUser.email.isNullOrEmpty() || boltUser.phoneNumber.isNullOrEmpty()) {
            callbacks.forEach { it.onError("No email or phone number found") }
            return
        }

        // The body carries only the app's package name. Amount and token travel as separate
        // repository arguments.
        val payload = JsonObject().apply { addProperty("packageName", context.packageName) }
        val requestBody = payload.toString().toRequestBody("application/json".toMediaTypeOrNull())

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val addMoneyResponse = repository.addMoneyToWallet(
                    amount = amount,
                    authToken = userToken,
                    notificationDetails = requestBody
                )

                withContext(Dispatchers.Main) {
                    // A 200 means the money is credited and carries the updated wallet. A 202
                    // means the payment is not yet complete, and no wallet is passed. Any other
                    // code becomes onError.
                    when (addMoneyResponse.statusCode) {
                        200 -> {
                            callbacks.forEach {
                                it.onAmountAddedToWallet(
                                    addMoneyNetworkMapper(addMoneyResponse.data),
                                    walletNetworkMapper(addMoneyResponse.data.userAvailableMoney)
                                )
                            }
                        }

                        // After onPaymentPending, completion is picked up by calling
                        // getOrderStatus with the order id.
                        202 -> {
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
     * This overload and the OrderStatusModel.OrderData overload copy the same fields. Keep them in
     * step so onAmountAddedToWallet looks the same from both paths.
     */
    private fun addMoneyNetworkMapper(response: AddMoneyToWalletModel.Data): AddMoneyResponse {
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

    fun getOrderStatus(boltUser: BoltUser, orderId: String) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = repository.getOrderStatus(orderId, authToken = userToken)

                withContext(Dispatchers.Main) {
                    if (response.statusCode != 200) {
                        throw Exception(response.message)
                    }

                    // Only the exact, case-sensitive status "Success" notifies listeners. Any
                    // other status with a 200 response completes with no callback at all.
                    if (response.data.orderData.orderStatus == "Success") {
                        callbacks.forEach {
                            it.onAmountAddedToWallet(
                                addMoneyNetworkMapper(response.data.orderData),
                                walletNetworkMapper(response.data.walletData)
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

    private fun addMoneyNetworkMapper(response: OrderStatusModel.OrderData): AddMoneyResponse {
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
     * Same field mapping as the CreateWalletModel overload, for the wallet returned with an order
     * status.
     */
    private fun walletNetworkMapper(walletFromNetwork: OrderStatusModel.WalletData): Wallet {
        return Wallet(
            customerId = walletFromNetwork.customerId,
            id = walletFromNetwork._id,
            idV1 = walletFromNetwork.id,
            timestamp = walletFromNetwork.timestamp,
            v = walletFromNetwork.v,
            walletBalance = walletFromNetwork.walletBalance
        )
    }

    /**
     * Delivers the wallet through onWalletDetails, not onWalletCreated, so listeners can tell a
     * fetch from a creation.
     */
    fun getWallet(boltUser: BoltUser) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = repository.getWallet(authToken = userToken)

                withContext(Dispatchers.Main) {
                    if (response.statusCode != 200) {
                        throw Exception(response.message)
                    }

                    callbacks.forEach {
                        it.onWalletDetails(walletNetworkMapper(response.data.details))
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
     * A null details object maps to null, so onWalletDetails can receive null on a 200 response.
     */
    private fun walletNetworkMapper(walletFromNetwork: GetWalletDetailsModel.Data?): Wallet? {
        return walletFromNetwork?.let {
            Wallet(
                customerId = it.customerId,
                id = it._id,
                idV1 = it.id,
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
                val response = repository.getWalletTransactions(authToken = userToken)

                withContext(Dispatchers.Main) {
                    if (response.statusCode != 200) {
                        throw Exception(response.message)
                    }

                    callbacks.forEach {
                        // The list is mapped once per listener. An empty response gives an empty
                        // list, not an error.
                        it.onWalletTransactions(response.data.map { transaction -> walletTransactionsNetworkMapper(transaction) })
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
     * Copies every transaction field one to one. The nullable ones such as refundId and
     * withdrawalId depend on the transaction type.
     */
    private fun walletTransactionsNetworkMapper(transactionsFromNetwork: WalletTransactionsModel.Data.Transaction): Transaction {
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
     * Takes a Context rather than a BoltUser. The auth token still comes from the same
     * preferences, while userId and appToken are sent as given.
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

        // The charger id goes in the JSON body, and the amount and ids go as repository arguments.
        val bodyJSON = JsonObject().apply { addProperty("chargerId", chargerId) }
        val requestBody = bodyJSON.toString().toRequestBody("application/json".toMediaTypeOrNull())

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val debitFromWalletResponse = repository.debitFromWallet(
                    amount = amount,
                    userId = userId,
                    appToken = appToken,
                    authToken = userToken,
                    notificationDetails = requestBody
                )

                withContext(Dispatchers.Main) {
                    if (debitFromWalletResponse.statusCode != 200) {
                        throw Exception(debitFromWalletResponse.message)
                    }

                    callbacks.forEach {
                        // `transcationId` is the field name as declared on the response model.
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
     * On success listeners get the returned transaction id and server message. Any non-200 becomes
     * onError with that message.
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
                    bookingId = bookingId,
                    amount = amount,
                    remarks = remarks,
                    authToken = userToken
                )

                withContext(Dispatchers.Main) {
                    if (response.statusCode != 200) {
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
     * Same flow as createRefundRequest. Only amount and token are sent.
     */
    fun createWithdrawalRequest(boltUser: BoltUser, amount: Int) {
        val context = boltUser.context
        val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = repository.createWithdrawalRequest(amount = amount, authToken = userToken)

                withContext(Dispatchers.Main) {
                    if (response.statusCode != 200) {
                        throw Exception(response.message)
                    }

                    callbacks.forEach {
                        it.onWithdrawalRequestCreated(response.data.transcationId, response.message)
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
     * All members have empty default bodies, so a listener overrides only the events it cares
     * about.
     */
    interface Callback {
        fun onWalletCreated(wallet: Wallet) {}
        fun onAmountAddedToWallet(addMoneyResponse: AddMoneyResponse, updatedWallet: Wallet) {}
        fun onPaymentPending(addMoneyResponse: AddMoneyResponse?, message: String?) {}
        fun onWalletDetails(wallet: Wallet?) {}
        fun onWalletTransactions(transactions: List<Transaction>) {}
        fun onAmountDebitedFromWallet(referenceId: String, message: String) {}
        fun onRefundRequestCreated(referenceId: String, message: String) {}
        fun onWithdrawalRequestCreated(referenceId: String, message: String) {}
        fun onError(message: String?) {}
    }
}
