/*
 * Mirrors UserSubscription field for field and key for key, so both parse identical JSON.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class UserSubscriptionInternal(
    @SerializedName("value") val value: Int?,
    @SerializedName("valueRemaining") val valueRemaining: Int?,
    @SerializedName("endTime") val endTime: String?
)
