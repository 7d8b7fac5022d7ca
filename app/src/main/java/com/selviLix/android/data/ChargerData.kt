/*
 * Describes one charger's identity, model, usage, status, vehicle types, restriction, KYC state
 * and last ping, as Gson maps it from JSON.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and a key absent from the
 * JSON keeps its default, such as an empty vehicleType list.
 */
data class ChargerData(
    @SerializedName("chargerId") var chargerId: String? = null,
    @SerializedName("chargerName") var chargerName: String? = null,
    @SerializedName("modelId") var modelId: String? = null,
    @SerializedName("usageType") var usageType: String? = null,
    @SerializedName("chargerStatus") var chargerStatus: String? = null,
    @SerializedName("vehicleType") var vehicleType: ArrayList<String> = arrayListOf(),
    @SerializedName("restrictedFlag") var restrictedFlag: String? = null,
    @SerializedName("kycStatus") var kycStatus: String? = null,
    @SerializedName("lastPing") var lastPing: String? = null,
)
