/*
 * Gson fills these classes from the getTransactions JSON by their @SerializedName keys; data and
 * its transactions list are both nullable, so an answer with no transactions still parses.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The wallet service's answer to getTransactions: the customer's wallet transactions.
 */
data class WalletTransactionsModel(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: Data?
) {
    data class Data(
        @SerializedName("transactions") val transactions: List<Transaction>?
    ) {
        /**
         * amount and timestamp arrive as strings, not numbers, so callers parse them; orderId,
         * category, paymentMode, refundId and withdrawalId are nullable, while the other fields
         * are declared non-null.
         */
        data class Transaction(
            @SerializedName("amount") val amount: String,
            @SerializedName("customerId") val customerId: String,
            @SerializedName("id") val id: String,
            @SerializedName("orderId") val orderId: String?,
            @SerializedName("status") val status: String,
            @SerializedName("timestamp") val timestamp: String,
            @SerializedName("type") val type: String,
            @SerializedName("category") val category: String?,
            @SerializedName("paymentMode") val paymentMode: String?,
            @SerializedName("refundId") val refundId: String?,
            @SerializedName("withdrawalId") val withdrawalId: String?
        )
    }
}
