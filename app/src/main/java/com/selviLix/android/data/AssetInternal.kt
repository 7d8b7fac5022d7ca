/*
 * Gson-mapped asset record with the same fields as Asset, plus Wi-Fi fields (ssid, bssid, key),
 * BLE fields (bleName, bleMac) and upi. Every field is declared non-null.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

data class AssetInternal(
    @SerializedName("UID")
    val UID: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("ssid")
    val ssid: String,
    @SerializedName("bssid")
    val bssid: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("bleName")
    val bleName: String,
    @SerializedName("bleMac")
    val bleMac: String,
    @SerializedName("contact")
    val contact: String,
    @SerializedName("contactName")
    val contactName: String,
    @SerializedName("upi")
    val upi: String,
    @SerializedName("syncComplete")
    val syncComplete: Boolean
)
