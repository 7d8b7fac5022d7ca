/*
 * Holds one charger entry for the map as a tree of Parcelable data classes, so that the whole
 * entry can be put in a Bundle or Intent and read back. The top class groups the charger's
 * availability hours, identity and status, model, hardware specification, person in charge,
 * pricing, station address with coordinates, and distance. Parcelize generates the parcel writing
 * and reading for every class marked with it.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class NearestChargersListOnMap(

    var availability: Availability? = null,
    var charger: Charger? = null,
    var chargerType: ChargerType,
    var specification: Specification? = null,
    var incharge: Incharge? = null,
    var paymentDetails: PaymentDetails? = null,
    var station: Station? = null,
    var distance: String? = null

) : Parcelable {
    @Parcelize
    data class Availability(
        var days: List<Day> = listOf(),
        var timeZone: String? = null,
        var twentyFourSeven: Boolean = false
   ) : Parcelable {
        /**
         * day defaults to -1 when it is not given, and fromTime and toTime stay as unparsed
         * strings.
         */
        @Parcelize
        data class Day(
            var day: Int = -1,
            var fromTime: String? = null,
            var toTime: String? = null
        ) : Parcelable
    }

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
        var vehicleType: List<String> = listOf(),
        var isRupeeCharger: Boolean = false,
        var isInitialised: Boolean = false,
        var availableAfter: String? = null,
        var images: List<String>? = null,
        var health: String? = null
    ) : Parcelable

    /**
     * voltage has no default and must be supplied. powerRating, current and voltage reuse
     * UnitValue from NearestChargersListModel, so that type also has to be writable by Parcelize.
     */
    @Parcelize
    data class ChargerType(
        var modelName: String? = null,
        var modelId: String? = null,
        var manufacturerName: String? = null,
        var powerRating: NearestChargersListModel.ChargersListData.ChargerType.UnitValue? = null,
        var mode: String? = null,
        var communicationProtocol: String? = null,
        var connectorType: String? = null,
        var current: NearestChargersListModel.ChargersListData.ChargerType.UnitValue? = null,
        var voltage: NearestChargersListModel.ChargersListData.ChargerType.UnitValue,
        var connectorTypeName: String? = null,
        var numberOfPins: String? = null
    ) : Parcelable

    /**
     * No property in this file uses these enums; chargerStatus, usageType and tariffMode are held
     * as plain strings.
     */
    enum class STATUS { UNAVAILABLE, AVAILABLE, BOOKED, CHARGING, STOPPED }
    enum class USAGE { PRIVATE, PUBLIC_PAID, PUBLIC_FREE, RESTRICTED_FREE, RESTRICTED_PAID }

    enum class TARIFF_MODES { HOURLY, KWH, COMBINED }

    @Parcelize
    data class Incharge(
        var email: String? = null,
        var name: String? = null,
        var phoneNumber: String? = null

    ) : Parcelable

    /**
     * The price fields default to 0.0f, so a missing price reads as zero rather than null.
     */
    @Parcelize
    data class PaymentDetails(
        var acceptedPaymentModes: List<String> = listOf(),
        var baseAmount: Float = 0.0f,
        var chargePerHour: Float = 0.0f,
        var paymentMethodId: String? = null,

        var costPerkWh: Float = 0.0f,
        var currency: String? = null,
        var tariffMode: String? = null

    ) : Parcelable


    @Parcelize
    data class Specification(
        var bleMac: String? = null,
        var bleName: String? = null,
        var firmware: String? = null,
        var key: String? = null,
        var expectedFirmware: String? = null,
        var otaStatus: String? = null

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

    ) : Parcelable{
        /**
         * Location has no defaults, so both latitude and longitude must be given.
         */
        @Parcelize
        data class Location(
            var latitude: Double,
            var longitude: Double
        ) : Parcelable
    }
}
