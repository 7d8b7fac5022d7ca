/*
 * Gson maps vendorSplit and cftoken, and both are declared as non-null strings.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class PaymentInfo(
    @SerializedName("vendorSplit")
    val vendorSplit: String,
    @SerializedName("cftoken")
    val cftoken: String
)
