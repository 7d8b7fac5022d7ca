/*
 * Gson fills this response wrapper from the JSON keys status, data and message, with data becoming
 * a BookingData.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class BookChargerData(
    @SerializedName("status") val status: Int,
    @SerializedName("data") val bookingInternal: BookingData,
    @SerializedName("message") val message: String,
)
