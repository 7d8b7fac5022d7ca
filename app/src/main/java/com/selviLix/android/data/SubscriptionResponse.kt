/*
 * Pairs a status code with the JSON "data" object, null when absent.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class SubscriptionResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("data") val subscriptionInternals: SubscriptionInternal?
)
