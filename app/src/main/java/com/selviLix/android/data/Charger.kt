/*
 * Holds one charger's record as read from JSON. Gson fills the fields by the key named in each
 * annotation, and nested objects arrive as PaymentAccountInternal, Pricing, Company and
 * SubscriptionInternal values. The usage and status fields stay raw strings, and no field has the
 * nested enum types.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * Changing an annotation string changes which JSON key is read, while renaming a property does
 * not. For example, the "paymentMethod" key fills paymentAccountInternal.
 */
data class Charger constructor(
    @SerializedName("UID")
    val id: String,
    @SerializedName("ssid")
    val ssid: String?,
    @SerializedName("bssid")
    val bssid: String?,
    @SerializedName("bleMac")
    val bleMac: String?,
    @SerializedName("bleName")
    val bleName: String?,
    @SerializedName("key")
    val key: String?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("connectorType")
    val connectorType: String?,
    @SerializedName("current")
    val current: String?,
    @SerializedName("voltage")
    val voltage: String?,
    @SerializedName("latitude")
    val latitude: Double,
    @SerializedName("longitude")
    val longitude: Double,
    @SerializedName("upi")
    val upi: String?,
    @SerializedName("powerRating")
    val powerRating: String?,
    @SerializedName("version")
    val version: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("address")
    val address: String?,
    @SerializedName("stationName")
    val stationName: String?,
    @SerializedName("lastBookingTime")
    val lastBookingTime: String?,
    @SerializedName("availableFrom")
    val availableFrom: String?,
    @SerializedName("contact")
    val contact: String?,
    @SerializedName("contactName")
    val contactName: String?,
    @SerializedName("paymentMethod")
    val paymentAccountInternal: PaymentAccountInternal?,
    @SerializedName("usageType")
    val usageType: String,
    @SerializedName("costPerUnitElectricity")
    val costPerUnitElectricity: Float?,
    @SerializedName("otaStatus")
    val otaStatus: String?,
    @SerializedName("expectedFirmware")
    val expectedFirmware: String?,
    @SerializedName("syncComplete")
    val syncComplete: String?,
    @SerializedName("firmware")
    val firmware: String?,
    @SerializedName("pricing")
    val pricing: List<Pricing>?,
    @SerializedName("lastPing")
    val lastPing: String?,
    @SerializedName("company")
    val company: Company?,
    @SerializedName("userSubscription")
    val userSubscriptionInternal: SubscriptionInternal?
) {

    // A string becomes a constant only through an exact, case-sensitive name match. With valueOf,
    // "PUBLIC_FREE" works, while "public_free" throws IllegalArgumentException.
    enum class USAGE { PRIVATE, PUBLIC_PAID, PUBLIC_FREE }

    // The same exact-name rule applies here: "CHARGING_STOPPED" matches, but "Charging Stopped"
    // does not.
    enum class STATUS { INUSE, AVAILABLE, BOOKED, CHARGING, CHARGING_STOPPED }
}
