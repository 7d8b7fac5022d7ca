/*
 * Holds a KYC reply that Gson reads from JSON: a status code, a KycData payload and a message.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

data class ChargerKycResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("data") val kycData: KycData,
    @SerializedName("message") val message: String
)
