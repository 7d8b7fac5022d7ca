package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * Model class with data objects for charger rupee campaign check api.
 */
data class ChargerRupeeCampaignCheckModel(
        @SerializedName("data") val data: ChargerRupeeCampaignCheckData,
        @SerializedName("message") val message: String,
        @SerializedName("status") val status: Int
) {

    /**
     * Data object for charger rupee campaign check api.
     */
    data class ChargerRupeeCampaignCheckData(
            @SerializedName("chargerId") val chargerId: String,
            @SerializedName("isRupeeCharger") val isRupeeCharger: String
    )

}
