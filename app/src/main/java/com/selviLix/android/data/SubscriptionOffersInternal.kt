package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * One offer of a subscription policy: a DISCOUNT in percent, or CREDITS that cover the amount.
 */
data class SubscriptionOffersInternal(
    @SerializedName("assetType") val assetType: String?,
    @SerializedName("id") val id: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("value") val value: Float,
    @SerializedName("period") val period: SubscriptionPeriod?
) {
    enum class TYPE { DISCOUNT, CREDITS }
}
