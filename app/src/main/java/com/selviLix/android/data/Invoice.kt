/*
 * Gson maps the amount key into a Float, so fractional amounts are kept.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class Invoice(
    @SerializedName("amount")
    val amount: Float
)
