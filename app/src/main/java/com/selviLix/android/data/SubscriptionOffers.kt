package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * The offer as the SDK hands it on: the internal offer's fields and what it relates to.
 */
data class SubscriptionOffers(
    @SerializedName("assetType") val assetType: String?,
    @SerializedName("id") val id: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("value") val value: Float,
    @SerializedName("period") val period: SubscriptionPeriod?,
    @SerializedName("relatedTo") val relatedTo: String?
)
