/*
 * Gson-read subscription figures: total value, remaining value and end time, each nullable when
 * absent.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class UserSubscription(
    @SerializedName("value") val value: Int?,
    @SerializedName("valueRemaining") val valueRemaining: Int?,
    @SerializedName("endTime") val endTime: String?
)
