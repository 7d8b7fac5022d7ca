/*
 * Holds the parsed reply of an order status request, which Gson fills by reflection, matching each
 * field to the JSON key in its SerializedName annotation rather than to its Kotlin name. The top
 * level carries the reply's message, numeric status and traceId, plus two nested blocks: the order
 * itself and the wallet. Gson sets fields without running Kotlin's null checks, so a key absent
 * from the JSON leaves that field null at runtime even though its type is non-null.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

data class OrderStatusModel(
    @SerializedName("message")
    val message: String,
    @SerializedName("orderData")
    val orderData: OrderData,
    @SerializedName("status")
    val status: Int,
    @SerializedName("traceId")
    val traceId: String,
    @SerializedName("walletData")
    val walletData: WalletData
) {
    /**
     * Its keys are snake_case, such as order_amount, so each Kotlin camelCase field depends on its
     * annotation to be matched.
     */
    data class OrderData(
        @SerializedName("cf_order_id")
        val cfOrderId: Int,
        @SerializedName("created_at")
        val createdAt: String,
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
        /**
         * Customer details arrive nested inside the order object, not at the top level.
         */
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
         * Payments, refunds and settlements are not inlined here; each object carries only a url
         * string.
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

    /**
     * The JSON keys "_id" and "id" fill separate fields, and "__v" fills v, because a Kotlin name
     * cannot start with two underscores.
     */
    data class WalletData(
        @SerializedName("customerId")
        val customerId: String,
        @SerializedName("_id")
        val _id: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("timestamp")
        val timestamp: String,
        @SerializedName("__v")
        val v: Int,
        @SerializedName("walletBalance")
        val walletBalance: Double
    )
}
