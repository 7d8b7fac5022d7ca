/*
 * Holds one charger's details as plain strings that Gson fills from a JSON object, with each
 * property bound to the exact key in its annotation, including the uppercase "UID".
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * Gson builds instances without calling this constructor, so a key missing from the JSON can leave
 * a non-null String property holding null.
 */
data class SyncInfoObject(
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("UID")
    val UID: String,
    @SerializedName("lastBooking")
    val lastBooking: String,
    @SerializedName("manufacturerName")
    val manufacturerName: String,
    @SerializedName("powerRating")
    val powerRating: String,
    @SerializedName("communicationProtocol")
    val communicationProtocol: String,
    @SerializedName("connectorType")
    val connectorType: String,
    @SerializedName("current")
    val current: String,
    @SerializedName("voltage")
    val voltage: String,
    @SerializedName("bleMac")
    val bleMac: String,
    @SerializedName("bleName")
    val bleName: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("availableFrom")
    val availableFrom: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("otaStatus")
    val otaStatus: String,
    @SerializedName("expectedFirmware")
    val expectedFirmware: String,
    @SerializedName("firmware")
    val firmware: String
) {
    enum class USAGE {
        PRIVATE,PUBLIC_PAID, PUBLIC_FREE
    }

    /**
     * The status property is a String, so Gson does not map it onto these constants.
     */
    enum class STATUS {
        INUSE, AVAILABLE
    }
}
