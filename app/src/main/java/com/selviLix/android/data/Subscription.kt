/*
 * Holds a subscription that Gson reads from JSON, pairing its policy with an id, a status, and
 * start and end times.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class Subscription(
    @SerializedName("subscriptionPolicy")
    val subscriptionPolicy : SubscriptionPolicy,
    @SerializedName("id")
    val id : String,
    @SerializedName("startTime")
    val startTime : String,
    @SerializedName("endTime")
    val endTime : String,
    @SerializedName("status")
    val status : String,
)
