/*
 * Wraps one charger API reply: numeric status, message and the charger itself.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * charger is nullable, so a reply without data still parses.
 */
data class ChargerResponse(
    @SerializedName("status")
            val status: Int,
    @SerializedName("data")
            val charger: ChargersModel.ChargerData?,
    @SerializedName("message")
            val message: String
)
