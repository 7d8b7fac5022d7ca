/*
 * Gson model of an OTA reply: a numeric status plus a nullable "data" string held as otaFile.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class OTAResponse(
    @SerializedName("status")
    val status: Int,

    @SerializedName("data")
    val otaFile: String?
)
