package com.selviLix.android.repository

import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.GetWalletDetailsModel
import com.selviLix.android.api.v3.data.OrderStatusModel
import com.selviLix.android.api.v3.data.RefundRequestModal
import com.selviLix.android.api.v3.data.UseFromWalletModel
import com.selviLix.android.api.v3.data.WalletTransactionsModel
import com.selviLix.android.api.v3.data.WithdrawalRequestModal
import okhttp3.RequestBody

// This excerpt shows part of the BoltRepositoryV3 class: its wallet, refund and withdrawal
// request functions, which call the wallet service and check the response.
// Members used here, declared in other parts of the class:
//   val revosWalletService: RevosWalletService
class BoltRepositoryV3 {
    private var boltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()
    private var walletService: RevosWalletService = RevosWalletService.create()

    suspend fun getOrderStatus(
        customerId: String,
        orderId: String,
        appToken: String,
        bearerToken: String
    ): OrderStatusModel {
        val response =
            revosWalletService.getOrderStatus(orderId, customerId, appToken, bearerToken)
        // Both the success flag and a non-null body are required. The flag is compared with true,
        // so anything else falls through to the fixed-text exception.
        if (response.isSuccess == true && response.result() != null) {
            // Order status is the only call here that expects 201. A 200 reply counts as failure
            // and throws with the server's message.
            if (response.result()?.status == 201) {
                return response.result()!!
            } else {
                // The exception carries the server's own message, which may be null. Callers can
                // tell a rejected request from a failed call only by this text.
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to get order status")
        }
    }

    suspend fun getWalletDetails(
        customerId: String,
        appToken: String,
        bearerToken: String
    ): GetWalletDetailsModel.Data? {
        val response =
            revosWalletService.getWalletDetails(customerId, appToken, bearerToken)
        if (response.isSuccess == true && response.result() != null) {
            // Status 400 is treated as a normal outcome and returns null instead of throwing.
            // Callers must handle null, which is also returned when a 200 reply carries no data.
            if (response.result()?.status == 400) {
                return null
            } else if (response.result()?.status == 200) {
                return response.result()?.data
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to get wallet details")
        }
    }

    suspend fun getWalletTransactions(
        customerId: String,
        appToken: String,
        bearerToken: String
    ): List<WalletTransactionsModel.Data.Transaction> {
        val response =
            revosWalletService.getWalletTransactions(customerId, appToken, bearerToken)
        if (response.isSuccess == true && response.result() != null) {
            if (response.result()?.status == 200) {
                // A null or empty transaction list comes back as a fresh empty list, so the
                // non-null assertion below only runs on a non-empty list.
                if (response.result()?.data?.transactions.isNullOrEmpty()) {
                    return ArrayList()
                }
                return response.result()?.data?.transactions!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to get wallet transactions")
        }
    }

    suspend fun createRefundRequest(
        customerId: String,
        bookingId: String,
        amount: Int,
        remark: String,
        appToken: String,
        bearerToken: String
    ): RefundRequestModal {
        val response =
            revosWalletService.createRefundRequest(customerId, bookingId, amount, remark, appToken, bearerToken)
        if (response.isSuccess == true && response.result() != null) {
            if (response.result()?.status == 200) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to request for refund")
        }
    }

    suspend fun createWithdrawalRequest(
        customerId: String,
        amount: Int,
        appToken: String,
        bearerToken: String
    ): WithdrawalRequestModal {
        val response =
            revosWalletService.createWithdrawalRequest(customerId, amount, appToken, bearerToken)
        // Refund, withdrawal and wallet debit share one pattern. Only status 200 returns the body,
        // and any other status throws the server message.
        if (response.isSuccess == true && response.result() != null) {
            if (response.result()?.status == 200) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to request for withdrawal")
        }
    }

    suspend fun useFromWallet(
        amount: Int,
        customerId: String,
        appToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): UseFromWalletModel {
        val response =
            revosWalletService.useFromWallet(amount, customerId, appToken, bearerToken, requestBody)
        if (response.isSuccess == true && response.result() != null) {
            if (response.result()?.status == 200) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to debit from wallet")
        }
    }
}
