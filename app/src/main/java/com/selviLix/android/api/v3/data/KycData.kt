package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * A charger's KYC record: the product and the names of the images sent in each form part.
 */
data class KycData(
    @SerializedName("productId") val productId: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("product") val product: List<String>?,
    @SerializedName("support") val support: List<String>?,
    @SerializedName("misc") val misc: List<String>?
)
