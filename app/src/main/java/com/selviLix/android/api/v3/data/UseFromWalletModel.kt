package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The wallet service's answer to useWallet: the debit's transaction id (spelled "transcationId").
 */
data class UseFromWalletModel(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: Data
) {
    data class Data(
        @SerializedName("transcationId") val transcationId: String
    )
}
