/*
 * Gson fills this from the charger/share reply by the @SerializedName keys; every field after
 * status is nullable, so data, its sharings list and each sharing's fields may be absent.
 */
package com.selviLix.android.api.v3.data

import com.google.gson.annotations.SerializedName

/**
 * The answer to charger/share: the charger's sharings after the change.
 */
data class ShareChargerResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: Data?
) {
    data class Data(
        @SerializedName("sharings") val sharings: List<Sharing>?
    ) {
        data class Sharing(
            @SerializedName("_id") val _id: String?,
            @SerializedName("name") val name: String?,
            @SerializedName("phone") val phone: String?
        )
    }
}
