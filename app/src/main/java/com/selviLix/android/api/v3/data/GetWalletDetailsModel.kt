package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The wallet service's answer to getWallet; data is null when the customer has no wallet.
 */
data class GetWalletDetailsModel(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: Data?
) {
    data class Data(
        @SerializedName("customerId") val customerId: String,
        @SerializedName("_id") val _id: String,
        @SerializedName("id") val id: String,
        @SerializedName("timestamp") val timestamp: String,
        @SerializedName("__v") val v: Int,
        @SerializedName("walletBalance") val walletBalance: Double
    )
}
