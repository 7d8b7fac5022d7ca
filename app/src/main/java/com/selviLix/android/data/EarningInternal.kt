/*
 * Pairs a booking with its charger details; both are nullable, reassignable vars.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class EarningInternal (
    @SerializedName("booking")
    var booking: ChargerBooking?,
    @SerializedName("chargerDetails")
    var chargerDetails: ChargerDetails?
)
