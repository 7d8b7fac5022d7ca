/*
 * Holds a Gson-parsed reply carrying only a status code and message.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class UploadLogsResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String
)
