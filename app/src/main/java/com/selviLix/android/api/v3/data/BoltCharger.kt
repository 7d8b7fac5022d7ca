/*
 * Holds one charger's details as a tree of nested data classes: availability hours, the charger
 * unit, its model, hardware specification, contact person, pricing and the station it belongs to.
 * Every class in the tree is @Parcelize, so a whole BoltCharger can be written to and restored
 * from a Parcel, for example inside an Intent or Bundle, using only the constructor properties.
 * Most properties default to null, an empty list, false or zero, so a partly filled object can be
 * built.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BoltCharger(
    var availability: Availability? = null,
    var charger: Charger? = null,
    var chargerType: ChargerType? = null,
    var specification: Specification? = null,
    var incharge: Incharge? = null,
    var paymentDetails: PaymentDetails? = null,
    var station: Station? = null,
    var distance: String? = null,
) : Parcelable {

    /**
     * twentyFourSeven and the days list are independent fields; nothing here keeps them
     * consistent, so a reader must decide which one wins.
     */
    @Parcelize
    data class Availability(
        var days: List<Day> = emptyList(),
        var timeZone: String? = null,
        var twentyFourSeven: Boolean = false
    ) : Parcelable {
        /**
         * day defaults to -1 when it is not supplied, so readers should tell that apart from a
         * real day value.
         */
        @Parcelize
        data class Day(
            var day: Int = -1,
            var fromTime: String? = null,
            var toTime: String? = null
        ) : Parcelable
    }

    /**
     * Status, usage type, KYC status and vehicle types are kept as raw strings, and nothing in
     * this class converts them to the enums further down.
     */
    @Parcelize
    data class Charger(
        var chargerId: String? = null,
        var chargerName: String? = null,
        var chargerStatus: String? = null,
        var restrictedFlag: String? = null,
        var kycStatus: String? = null,
        var modelId: String? = null,
        var lastPing: String? = null,
        var usageType: String? = null,
        var vehicleType: List<String> = emptyList(),
        var isRupeeCharger: Boolean = false,
        var isInitialised: Boolean = false,
        var availableAfter: String? = null,
        var images: List<String>? = null,
        var health: String? = null,
        var sharings: List<Sharing>? = null
    ) : Parcelable {
        @Parcelize
        data class Sharing(
            var name: String? = null,
            var phone: String? = null
        ) : Parcelable
    }

    @Parcelize
    data class ChargerType(
        var modelName: String? = null,
        var modelId: String? = null,
        var manufacturerName: String? = null,
        var powerRating: ChargersModel.ChargerData.ChargerType.UnitValue? = null,
        var mode: String? = null,
        var communicationProtocol: String? = null,
        var connectorType: String? = null,
        var current: ChargersModel.ChargerData.ChargerType.UnitValue? = null,
        var voltage: ChargersModel.ChargerData.ChargerType.UnitValue?,
        var connectorTypeName: String? = null,
        var numberOfPins: String? = null
    ) : Parcelable

    @Parcelize
    data class Incharge(
        var email: String? = null,
        var name: String? = null,
        var phoneNumber: String? = null
    ) : Parcelable

    /**
     * Amounts default to 0F, so a price that was never set reads the same as a genuine zero price.
     */
    @Parcelize
    data class PaymentDetails(
        var acceptedPaymentModes: List<String> = emptyList(),
        var baseAmount: Float = 0F,
        var chargePerHour: Float = 0F,
        var paymentMethodId: String? = null,
        var costPerkWh: Float = 0F,
        var ownerCostPerkWh: Float = 0F,
        var currency: String? = null,
        var tariffMode: String? = null
    ) : Parcelable

    /**
     * autoCutOff and powerOutput reuse nested ChargersModel types rather than defining their own.
     */
    @Parcelize
    data class Specification(
        var bleMac: String? = null,
        var bleName: String? = null,
        var firmware: String? = null,
        var key: String? = null,
        var expectedFirmware: String? = null,
        var otaStatus: String? = null,
        var powerOutput: ChargersModel.ChargerData.ChargerType.UnitValue? = null,
        var autoCutOff: ChargersModel.ChargerData.Specification.AutoCutoff? = null
    ) : Parcelable

    @Parcelize
    data class Station(
        var address: String? = null,
        var city: String? = null,
        var district: String? = null,
        var location: Location? = null,
        var postalCode: String? = null,
        var state: String? = null,
        var stationId: String? = null,
        var country: String? = null,
        var stationName: String? = null
    ) : Parcelable {
        /**
         * latitude and longitude have no defaults and cannot be null, so building a Location
         * requires both; a missing position is expressed by Station.location being null instead.
         */
        @Parcelize
        data class Location(
            var latitude: Double,
            var longitude: Double
        ) : Parcelable
    }

    enum class USAGE {
        PRIVATE,
        PUBLIC_PAID,
        PUBLIC_FREE,
        RESTRICTED_FREE,
        RESTRICTED_PAID
    }

    enum class STATUS {
        INUSE,
        AVAILABLE,
        BOOKED,
        CHARGING,
        STOPPED,
        UNAVAILABLE
    }

    enum class OTA_STATUS {
        UPDATED,
        UPDATE_REQUIRED
    }

    enum class TARIFF_MODES {
        HOURLY,
        KWH,
        COMBINED
    }

    enum class VEHICLE_TYPE {
        TWO_WHEELER,
        THREE_WHEELER,
        FOUR_WHEELER
    }
}
