/*
 * Gson fills this immutable holder from the integer "status" field of a JSON reply.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class RegisterChargerResponse(
    @SerializedName("status")
    val status: Int
)
