/*
 * Holds one charger's details as a Parcelable data class, so the whole record, including its
 * nested payment details, can be written to and read from an Android Parcel. Status and OTA state
 * are kept as strings holding enum constant names.
 */
package com.selviLix.android.data

import android.os.Parcelable
import com.selviLix.android.api.v3.data.ChargersModel
import kotlinx.parcelize.Parcelize

@Parcelize
data class BoltCharger(
    val id: String,
    var connectorType: String,
    val current: String = "16 amp",
    val voltage: String = "14 volt",
    var latitude: Double,
    var longitude: Double,
    var upi: String?,
    val powerRating: String?,
    val version: String = "1.0.1",
    val status: String = STATUS.AVAILABLE.name,
    var address: String?,
    var stationName: String?,
    val lastBookingTime: String?,
    val availability: ChargersModel.ChargerData.Availability?,
    var contact: String?,
    var contactName: String?,
    var usageType: String?,
    var costPerUnitElectricity: Float? = 0F,
    val chargerPerHour: String?,
    val otaStatus: String? = OTA_STATUS.UPDATED.name,
    var pricing: Pricing?,
    val lastPing: String? = null,
    val company: String? = null,
    val restrictedFlag: String? = null,
    val paymentDetails: PaymentDetails,
) : Parcelable {

    /**
     * status holds one of these names as a String and defaults to AVAILABLE; STATUS.valueOf on any
     * other string throws.
     */
    enum class STATUS {
        UNAVAILABLE,
        AVAILABLE,
        BOOKED,
        CHARGING,
        STOPPED
    }

    enum class USAGE {
        PRIVATE,
        PUBLIC_PAID,
        PUBLIC_FREE
    }

    /**
     * otaStatus defaults to UPDATED's name when the caller omits it.
     */
    enum class OTA_STATUS {
        UPDATED,
        UPDATE_REQUIRED
    }
    /**
     * paymentDetails is non-null and has no default, so every BoltCharger must be built with one.
     */
    @Parcelize
    data class PaymentDetails(
        val acceptedPaymentModes: List<String>,
        val baseAmount: Float,
        val costPerkWh: Float,
        val chargePerHour: Float
    ):Parcelable


}
