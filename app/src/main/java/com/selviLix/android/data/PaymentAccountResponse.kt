/*
 * Holds a parsed response: an integer status and a nullable payment account payload.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class PaymentAccountResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val paymentAccountInternal: PaymentAccountInternal?
)
