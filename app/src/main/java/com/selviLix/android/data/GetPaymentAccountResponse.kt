/*
 * Wraps a status and payment accounts; Gson leaves the list null when data is absent.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class GetPaymentAccountResponse (
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val paymentAccountInternals: List<PaymentAccountInternal>?
)
