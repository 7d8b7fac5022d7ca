/*
 * Gson reads status, and fills chargers from the data key, which may be null.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

data class GetAllChargers(
    @SerializedName("status")
    val status: Int,
    @SerializedName("data")
    val chargers: List<ChargersModel.ChargerData>?
)
