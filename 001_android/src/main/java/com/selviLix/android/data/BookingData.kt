/*
 * Gson maps a JSON response into this: a booking, its charger details and an integer status.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class BookingData(
    @SerializedName("booking") val booking: BookingInternal,
    @SerializedName("status") val status: Int,
    @SerializedName("chargerDetails") val chargerDetails: ChargersModel.ChargerData
)
