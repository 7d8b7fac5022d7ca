package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The wallet service's answer to createRefundRequest: the refund's id and its transaction's id
 * (the key is spelled "transcationId").
 */
data class RefundRequestModal(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: Data
) {
    data class Data(
        @SerializedName("_id") val _id: String,
        @SerializedName("transcationId") val transcationId: String
    )
}
