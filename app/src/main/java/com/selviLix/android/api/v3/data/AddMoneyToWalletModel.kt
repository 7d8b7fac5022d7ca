/*
 * Maps a JSON response from a wallet top-up request onto Kotlin objects through Gson. The outer
 * class carries the status, message, trace id and a payments link, and nests the order record
 * under the "data" key. Each nested class mirrors one JSON object inside that order. The whole
 * tree is built by Gson and is only read afterwards, since every property is a val.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The top-level "payments_link" and the nested "payment_link" are separate keys, so both are read
 * independently.
 */
data class AddMoneyToWalletModel(
    @SerializedName("data")
    val `data`: Data,
    @SerializedName("message")
    val message: String,
    @SerializedName("payments_link")
    val paymentsLink: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("traceId")
    val traceId: String
) {
    /**
     * Gson fills properties by reflection, so a key absent from the JSON leaves the property null
     * despite its non-null Kotlin type.
     */
    data class Data(
        @SerializedName("cf_order_id")
        val cfOrderId: Int,
        @SerializedName("customer_details")
        val customerDetails: CustomerDetails,
        @SerializedName("entity")
        val entity: String,
        @SerializedName("order_amount")
        val orderAmount: Int,
        @SerializedName("order_currency")
        val orderCurrency: String,
        @SerializedName("order_expiry_time")
        val orderExpiryTime: String,
        @SerializedName("order_id")
        val orderId: String,
        @SerializedName("order_meta")
        val orderMeta: OrderMeta,
        @SerializedName("order_note")
        val orderNote: String,
        @SerializedName("order_splits")
        val orderSplits: List<String>,
        @SerializedName("order_status")
        val orderStatus: String,
        @SerializedName("order_tags")
        val orderTags: String,
        @SerializedName("order_token")
        val orderToken: String,
        @SerializedName("payment_link")
        val paymentLink: String,
        @SerializedName("payments")
        val payments: Payments,
        @SerializedName("refunds")
        val refunds: Refunds,
        @SerializedName("settlements")
        val settlements: Settlements
    ) {
        data class CustomerDetails(
            @SerializedName("customer_email")
            val customerEmail: String,
            @SerializedName("customer_id")
            val customerId: String,
            @SerializedName("customer_name")
            val customerName: String,
            @SerializedName("customer_phone")
            val customerPhone: String
        )

        data class OrderMeta(
            @SerializedName("notify_url")
            val notifyUrl: String,
            @SerializedName("payment_methods")
            val paymentMethods: String,
            @SerializedName("return_url")
            val returnUrl: String
        )

        /**
         * Payments, Refunds and Settlements each hold only a url string.
         */
        data class Payments(
            @SerializedName("url")
            val url: String
        )

        data class Refunds(
            @SerializedName("url")
            val url: String
        )

        data class Settlements(
            @SerializedName("url")
            val url: String
        )
    }
}
