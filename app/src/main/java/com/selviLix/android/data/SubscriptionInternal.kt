package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * The user's subscription as the server sends it; its policy carries the offers.
 */
data class SubscriptionInternal(
    @SerializedName("id") val id: String,
    @SerializedName("startTime") val startTime: String,
    @SerializedName("endTime") val endTime: String,
    @SerializedName("status") val status: String,
    @SerializedName("subscriptionPolicy") val subscriptionPolicyInternal: SubscriptionPolicyInternal
)
