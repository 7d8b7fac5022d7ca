/*
 * Describes the JSON response that lists nearby chargers, which Gson fills using the
 * @SerializedName keys, so a Kotlin property can be renamed without breaking parsing. The wrapper
 * carries a status code, a message and a list of ChargersListData entries. Each entry groups the
 * charger, its hardware type, opening hours, BLE specification, pricing, station and contact
 * person. Every nested class is @Parcelize, so one entry can be passed whole through a Bundle or
 * Intent, while the wrapper itself is not Parcelable. @Keep stops R8 from renaming or removing
 * these classes, which reflection-based parsing depends on.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Unlike its entries, this wrapper is not Parcelable, so only individual ChargersListData items
 * can be written to a Parcel.
 */
@Keep
data class NearestChargersListModel(
    @SerializedName("data")
    val data: List<ChargersListData>,
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: Int
) {
    /**
     * The Parcelize plugin generates writeToParcel and CREATOR from the constructor properties, so
     * each property type must itself be Parcelable or a type Parcelize supports; that is why every
     * nested class below implements Parcelable.
     */
    @Parcelize
    @Keep
    data class ChargersListData(
        @SerializedName("charger")
        val charger: Charger,
        @SerializedName("chargerType")
        val chargerType: ChargerType,
        @SerializedName("availability")
        val availability: Availability,
        @SerializedName("specification")
        val specification: Specification,
        @SerializedName("paymentDetails")
        val paymentDetails: PaymentDetails,
        @SerializedName("station")
        val station: Station,
        @SerializedName("incharge")
        val incharge: Incharge
    ): Parcelable {
        /**
         * Properties typed String? or List<String>? may be null or missing in the JSON; the rest
         * are declared non-null, so Kotlin code reads them without null checks.
         */
        @Parcelize
        @Keep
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
            val chargerStatus: String,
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
        ) : Parcelable {

            /**
             * chargerStatus is declared as a String, so Gson does not convert it to this enum, and
             * a value outside these five names still parses.
             */
            enum class STATUS {
                AVAILABLE,BOOKED,CHARGING,STOPPED,UNAVAILABLE
            }

            /**
             * usageType is also stored as a raw String; these names exist only for comparison with
             * it, and no mapping happens during parsing.
             */
            enum class USAGE {
                PRIVATE,PUBLIC_PAID,PUBLIC_FREE,RESTRICTED_FREE,RESTRICTED_PAID
            }

        }


        /**
         * powerRating, current and voltage share UnitValue, so each number comes with its own unit
         * string rather than a fixed unit.
         */
        @Parcelize
        @Keep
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
            val numberOfPins: String,
        ) : Parcelable {
            /**
             * value is a Float, so a JSON integer such as 7 is read as 7.0.
             */
            @Parcelize
            @Keep
            data class UnitValue(
                @SerializedName("unit")
                val unit: String,
                @SerializedName("value")
                val value: Float
            ) : Parcelable
        }


        /**
         * twentyFourSeven and the days list are separate fields, and nothing in this class keeps
         * them consistent with each other.
         */
        @Parcelize
        @Keep
        data class Availability(
            @SerializedName("days")
            val days: List<Day>,
            @SerializedName("timeZone")
            val timeZone: String,
            @SerializedName("twentyFourSeven")
            val twentyFourSeven: Boolean
        ) : Parcelable {
            /**
             * fromTime and toTime are kept as unparsed strings; the zone they relate to is held on
             * the enclosing Availability as timeZone.
             */
            @Parcelize
            @Keep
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
         * firmware is nullable while expectedFirmware is not, so any comparison of the two must
         * handle a null firmware first.
         */
        @Parcelize
        @Keep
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
            val otaStatus: String
        ) : Parcelable


        /**
         * The mutableListOf() default applies only when Kotlin code calls this constructor without
         * that argument, and the list is exposed as a read-only List.
         */
        @Parcelize
        @Keep
        data class PaymentDetails(
            @SerializedName("acceptedPaymentModes")
            val acceptedPaymentModes: List<String>  = mutableListOf(),
            @SerializedName("paymentMethodId")
            val paymentMethodId: String,
            @SerializedName("baseAmount")
            val baseAmount: Float,
            @SerializedName("chargePerHour")
            val chargePerHour: Float,
            @SerializedName("costPerkWh")
            val costPerkWh: Float,
            @SerializedName("currency")
            val currency: String,
            @SerializedName("tariffMode")
            val tariffMode: String
        ): Parcelable {

            /**
             * tariffMode is a plain String, so a value other than these three names still
             * deserializes without error.
             */
            enum class TARIFF_MODES {
                HOURLY,KWH,COMBINED
            }
        }


        /**
         * location is non-null and holds latitude and longitude as Double values in a nested
         * Parcelable.
         */
        @Parcelize
        @Keep
        data class Station(
            @SerializedName("stationName")
            val stationName: String,
            @SerializedName("stationId")
            val stationId: String,
            @SerializedName("address")
            val address: String,
            @SerializedName("city")
            val city: String,
            @SerializedName("district")
            val district: String,
            @SerializedName("state")
            val state: String,
            @SerializedName("country")
            val country: String,
            @SerializedName("postalCode")
            val postalCode: String,
            @SerializedName("location")
            val location: Location
        ) : Parcelable {
            @Parcelize
            @Keep
            data class Location(
                @SerializedName("latitude")
                val latitude: Double,
                @SerializedName("longitude")
                val longitude: Double
            ) : Parcelable
        }

        /**
         * Contact details for the person in charge; all three fields are non-null strings.
         */
        @Parcelize
        @Keep
        data class Incharge(
            @SerializedName("email")
            val email: String,
            @SerializedName("name")
            val name: String,
            @SerializedName("phoneNumber")
            val phoneNumber: String
        ) : Parcelable
    }
}
