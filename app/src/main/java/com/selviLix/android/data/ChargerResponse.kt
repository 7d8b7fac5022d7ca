/*
 * Gson reads status, and fills charger from the data key, which may be null.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class ChargerResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val charger: Charger?
)
