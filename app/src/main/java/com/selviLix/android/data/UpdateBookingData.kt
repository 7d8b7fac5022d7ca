/*
 * Holds a Gson-parsed reply: status, message, and a booking read from the "data" key.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class UpdateBookingData(
    @SerializedName("status") val status: Int,
    @SerializedName("data") val bookingInternal: BookingInternal,
    @SerializedName("message") val message: String
)
