package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * Model class with data objects for charger vehicle api.
 */
data class ChargerVehicleModel(
        // Resolves to the nested vehicle entry class below
        @SerializedName("data") val data: ArrayList<ChargerVehicleModel> = arrayListOf(),
        @SerializedName("message") val message: String,
        @SerializedName("status") val status: Int
) {

    /**
     * Data object for charger vehicle response object.
     */
    data class ChargerVehicleModel(
            @SerializedName("_id") val _id: String,
            @SerializedName("type") val type: String,
            @SerializedName("model") val model: String,
            @SerializedName("company") val company: String
    )

}
