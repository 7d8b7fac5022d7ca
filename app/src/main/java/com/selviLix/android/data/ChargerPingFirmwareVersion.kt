/*
 * Gson reads only the status integer and ignores any other JSON keys.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class ChargerPingFirmwareVersion(
    @SerializedName("status")
    val status: Int
)
