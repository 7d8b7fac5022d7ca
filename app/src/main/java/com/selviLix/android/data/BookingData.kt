/*
 * Gson fills this from a response's data object, holding the booking, a numeric status and the
 * charger's details.
 */
package com.selviLix.android.data

import com.selviLix.android.api.v3.data.ChargersModel
import com.google.gson.annotations.SerializedName

data class BookingData(
    @SerializedName("booking") val booking: BookingInternal,
    @SerializedName("status") val status: Int,
    @SerializedName("chargerDetails") val chargerDetails: ChargersModel.ChargerData,
)
