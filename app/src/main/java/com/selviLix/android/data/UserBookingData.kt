/*
 * Holds a Gson-parsed reply with a status, a message, and a list of bookings under "data".
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class UserBookingData(
    @SerializedName("status") val status: Int,
    @SerializedName("data") val bookingInternals: List<BookingData> = listOf(),
    @SerializedName("message") val message: String
)
