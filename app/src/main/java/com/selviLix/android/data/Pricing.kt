/*
 * Carries pricing figures that Gson reads from JSON; being Parcelable, it can be passed between
 * Android components.
 */
package com.selviLix.android.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Pricing(
    @SerializedName("minimumPayableAmount")
    var minimumPayableAmount: Float,

    @SerializedName("baseAmount")
    var baseAmount: Float,

    @SerializedName("chargePerHour")
    var chargePerHour: Float,

    @SerializedName("acceptedPaymentModes")
    var modes: List<String>,

    @SerializedName("costPerkWh")
    val costPerkWh: Float
) : Parcelable
