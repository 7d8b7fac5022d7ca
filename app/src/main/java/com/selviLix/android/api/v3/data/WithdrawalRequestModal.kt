/*
 * Gson maps a withdrawal-request response onto these nested classes. Status, message and trace id
 * wrap one Data record, and its requests list holds one entry per request. Amount, status, type
 * and timestamp of each request are kept as strings.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

data class WithdrawalRequestModal(
    @SerializedName("data")
    val `data`: Data,
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("traceId")
    val traceId: String
) {
    /**
     * Both id and _id are mapped alongside __v, each under the exact JSON key given in its
     * SerializedName.
     */
    data class Data(
        @SerializedName("customerId")
        val customerId: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("_id")
        val _id: String,
        @SerializedName("requests")
        val requests: List<Request>,
        @SerializedName("timestamp")
        val timestamp: String,
        @SerializedName("__v")
        val __v: Int
    ) {
        data class Request(
            @SerializedName("amount")
            val amount: String,
            @SerializedName("customerId")
            val customerId: String,
            @SerializedName("id")
            val id: String,
            @SerializedName("status")
            val status: String,
            @SerializedName("timestamp")
            val timestamp: String,
            @SerializedName("type")
            val type: String
        )
    }
}
