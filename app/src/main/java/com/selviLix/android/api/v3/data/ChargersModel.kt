/*
 * Gson fills these nested data classes from a JSON response that carries a list of charger records
 * together with a message and a numeric status. Each record groups the charger, its model, opening
 * hours, hardware details, contact person, pricing and station. Every record and everything nested
 * in it is marked @Parcelize, so a whole record can be put in an Intent or Bundle and passed
 * between Android components. Each property names its JSON key in @SerializedName, so renaming a
 * Kotlin property does not change which key fills it. A few fields are var, so they can be changed
 * in place after parsing.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Only the envelope is not Parcelable, so it is the parsed list inside it that can travel between
 * screens.
 */
data class ChargersModel(
    @SerializedName("data")
    val `data`: List<ChargerData>,
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: Int
) {
    /**
     * Parcelize builds the parcel code from the constructor properties, so every nested type used
     * here must itself be Parcelable.
     */
    @Parcelize
    data class ChargerData(
        @SerializedName("charger")
        val charger: Charger,
        @SerializedName("chargerType")
        val chargerType: ChargerType,
        @SerializedName("availability")
        val availability: Availability,
        @SerializedName("specification")
        val specification: Specification,
        @SerializedName("incharge")
        val incharge: Incharge,
        @SerializedName("paymentDetails")
        val paymentDetails: PaymentDetails,
        @SerializedName("station")
        val station: Station
    ) : Parcelable {
        /**
         * Opening hours are a list of days, a time zone string and a flag for round-the-clock
         * access.
         */
        @Parcelize
        data class Availability(
            @SerializedName("days")
            val days: List<Day>,
            @SerializedName("timeZone")
            val timeZone: String,
            @SerializedName("twentyFourSeven")
            val twentyFourSeven: Boolean
        ) : Parcelable {
            /**
             * The day is an Int and the times are plain strings, so no time parsing or range check
             * happens here.
             */
            @Parcelize
            data class Day(
                @SerializedName("day")
                val day: Int,
                @SerializedName("fromTime")
                val fromTime: String,
                @SerializedName("toTime")
                val toTime: String
            ) : Parcelable
        }

        /**
         * chargerStatus is a var, so a record can be updated in place. The nullable fields may be
         * missing from the response.
         */
        @Parcelize
        data class Charger(
            @SerializedName("chargerId")
            val chargerId: String,
            @SerializedName("chargerName")
            val chargerName: String,
            @SerializedName("modelId")
            val modelId: String,
            @SerializedName("usageType")
            val usageType: String,
            @SerializedName("chargerStatus")
            var chargerStatus: String,
            @SerializedName("vehicleType")
            val vehicleType: List<String>,
            @SerializedName("restrictedFlag")
            val restrictedFlag: String,
            @SerializedName("kycStatus")
            val kycStatus: String?,
            @SerializedName("lastPing")
            val lastPing: String?,
            @SerializedName("isRupeeCharger")
            val isRupeeCharger: Boolean,
            @SerializedName("isInitialised")
            val isInitialised: Boolean,
            @SerializedName("availableAfter")
            val availableAfter: String?,
            @SerializedName("images")
            val images: List<String>?,
            @SerializedName("health")
            val health: String?,
            @SerializedName("sharings")
            val sharings: List<Sharing>?
        ) : Parcelable {
            /**
             * chargerStatus is a String, so parsing does not check it against these names. Enum
             * valueOf is case-sensitive, so "CHARGING" matches CHARGING, while "charging" throws
             * IllegalArgumentException.
             */
            enum class STATUS {
                AVAILABLE,
                BOOKED,
                CHARGING,
                STOPPED,
                UNAVAILABLE
            }
            /**
             * usageType is also a plain String, so these names are not enforced when the JSON is
             * read.
             */
            enum class USAGE {
                PRIVATE,
                PUBLIC_PAID,
                PUBLIC_FREE,
                RESTRICTED_FREE,
                RESTRICTED_PAID
            }

            /**
             * Every field of a sharing entry is nullable, so an entry may arrive with any of them
             * absent.
             */
            @Parcelize
            data class Sharing(
                @SerializedName("_id")
                val _id: String?,
                @SerializedName("name")
                val name: String?,
                @SerializedName("phone")
                val phone: String?
            ) : Parcelable
        }

        /**
         * Power rating, current and voltage each carry their own unit. numberOfPins is kept as a
         * string, not a number.
         */
        @Parcelize
        data class ChargerType(
            @SerializedName("modelName")
            val modelName: String,
            @SerializedName("modelId")
            val modelId: String,
            @SerializedName("manufacturerName")
            val manufacturerName: String,
            @SerializedName("powerRating")
            val powerRating: UnitValue,
            @SerializedName("mode")
            val mode: String,
            @SerializedName("communicationProtocol")
            val communicationProtocol: String,
            @SerializedName("connectorType")
            val connectorType: String,
            @SerializedName("current")
            val current: UnitValue,
            @SerializedName("voltage")
            val voltage: UnitValue,
            @SerializedName("connectorTypeName")
            val connectorTypeName: String,
            @SerializedName("numberOfPins")
            val numberOfPins: String
        ) : Parcelable {
            /**
             * For example, {"unit":"kW","value":7.2} becomes UnitValue("kW", 7.2f). value is a var
             * Float, so it can be rewritten after parsing.
             */
            @Parcelize
            data class UnitValue(
                @SerializedName("unit")
                val unit: String,
                @SerializedName("value")
                var value: Float
            ) : Parcelable
        }

        /**
         * This is the contact person for the charger, with all three fields required as non-null
         * strings.
         */
        @Parcelize
        data class Incharge(
            @SerializedName("email")
            val email: String,
            @SerializedName("name")
            val name: String,
            @SerializedName("phoneNumber")
            val phoneNumber: String
        ) : Parcelable

        /**
         * The empty-list default for acceptedPaymentModes applies when Kotlin code calls this
         * constructor without that argument. Gson does not call this constructor, because the
         * class has no no-argument form, so the default does not fill a missing key.
         */
        @Parcelize
        data class PaymentDetails(
            @SerializedName("paymentMethodId")
            val paymentMethodId: String,
            @SerializedName("acceptedPaymentModes")
            val acceptedPaymentModes: List<String> = ArrayList<String>(),
            @SerializedName("baseAmount")
            val baseAmount: Float,
            @SerializedName("chargePerHour")
            val chargePerHour: Float,
            @SerializedName("costPerkWh")
            val costPerkWh: Float,
            @SerializedName("ownerCostPerkWh")
            val ownerCostPerkWh: Float,
            @SerializedName("currency")
            val currency: String,
            @SerializedName("tariffMode")
            val tariffMode: String
        ) : Parcelable {
            /**
             * tariffMode is a String, so parsing does not check it against these three names.
             */
            enum class TARIFF_MODES {
                HOURLY,
                KWH,
                COMBINED
            }
        }

        /**
         * Bluetooth name, MAC and key sit alongside the current and expected firmware. Only the
         * current firmware may be null.
         */
        @Parcelize
        data class Specification(
            @SerializedName("bleMac")
            val bleMac: String,
            @SerializedName("bleName")
            val bleName: String,
            @SerializedName("firmware")
            val firmware: String?,
            @SerializedName("key")
            val key: String,
            @SerializedName("expectedFirmware")
            val expectedFirmware: String,
            @SerializedName("otaStatus")
            val otaStatus: String,
            @SerializedName("powerOutput")
            val powerOutput: ChargerType.UnitValue,
            @SerializedName("autoCutOff")
            val autoCutOff: AutoCutoff
        ) : Parcelable {
            /**
             * otaStatus is a String and is not converted to these values when the JSON is read.
             */
            enum class OTA_STATUS {
                UPDATED,
                UPDATE_REQUIRED
            }

            /**
             * value and restValue are both var Floats, so they can be changed in place, and they
             * share the one unit string.
             */
            @Parcelize
            data class AutoCutoff(
                @SerializedName("unit")
                val unit: String,
                @SerializedName("value")
                var value: Float,
                @SerializedName("restValue")
                var restValue: Float
            ) : Parcelable
        }

        /**
         * This is the station address split into its parts, plus the coordinates.
         */
        @Parcelize
        data class Station(
            @SerializedName("stationName")
            val stationName: String,
            @SerializedName("stationId")
            val stationId: String,
            @SerializedName("address")
            val address: String,
            @SerializedName("country")
            val country: String,
            @SerializedName("postalCode")
            val postalCode: String,
            @SerializedName("state")
            val state: String,
            @SerializedName("district")
            val district: String,
            @SerializedName("city")
            val city: String,
            @SerializedName("location")
            val location: Location
        ) : Parcelable {
            /**
             * Latitude and longitude are Doubles, taken from the JSON as given with no range
             * check.
             */
            @Parcelize
            data class Location(
                @SerializedName("latitude")
                val latitude: Double,
                @SerializedName("longitude")
                val longitude: Double
            ) : Parcelable
        }
    }
}
