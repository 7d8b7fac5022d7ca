/*
 * Gson request body that serializes userId plus a "logs" array, where each entry holds optional
 * chargerId and bookingId and a required data string.
 */
package com.selviLix.android.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

data class UploadChargerLogsRequest(
    @SerializedName("userId")
    val userId: String?,
    @SerializedName("logs")
    val data: ArrayList<Logs> = ArrayList()
) {
    @Parcelize
    data class Logs(
        @SerializedName("chargerId")
        val chargerId: String?,
        @SerializedName("bookingId")
        val bookingId: String?,
        @SerializedName("data")
        val data: String
    ) : Parcelable
}
