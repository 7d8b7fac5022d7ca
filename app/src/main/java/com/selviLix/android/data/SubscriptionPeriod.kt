package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * How long an offer lasts, e.g. value 1 and unit "MONTH".
 */
data class SubscriptionPeriod(
    @SerializedName("id") val id: String?,
    @SerializedName("unit") val unit: String?,
    @SerializedName("value") val value: Int?
)
