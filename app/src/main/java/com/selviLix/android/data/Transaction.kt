/*
 * Transaction record without SerializedName, so its JSON keys are its property names; amount and
 * timestamp stay strings.
 */
package com.selviLix.android.data

data class Transaction(
    val amount: String,
    val customerId: String,
    val id: String,
    val orderId: String?,
    val status: String,
    val timestamp: String,
    val type: String,
    val paymentMode:String?,
    val withdrawalId: String?,
    val category:String?,
    val refundId :String?
) {

    /**
     * type is a plain String, so values outside these constants still load.
     */
    enum class TYPE() {
        ADDED_TO_WALLET,
        USED_FROM_WALLET,
        ADDING_TO_WALLET,
        REFUND_TO_WALLET,
        WITHDRAWAL_INITIATED
    }
}
