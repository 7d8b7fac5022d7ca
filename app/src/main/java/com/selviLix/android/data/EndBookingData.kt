/*
 * Wraps a status code and the single booking found under the data key.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class EndBookingData(
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val bookingInternal: BookingInternal
)
