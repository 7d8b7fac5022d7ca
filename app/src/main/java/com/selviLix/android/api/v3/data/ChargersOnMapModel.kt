/*
 * Gson fills this response from JSON: a list of charger entries plus a message and a numeric
 * status. Each entry pairs a Charger, whose status, usage type and health arrive as raw strings,
 * with its Station's latitude and longitude. The entry types are Parcelable, so a single entry can
 * be put in a Bundle or Intent.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

data class ChargersOnMapModel(

    @SerializedName("data")
    val data: List<ChargerData>,

    @SerializedName("message")
    val message: String,

    @SerializedName("status")
    val status: Int

){
    @Parcelize
    data class ChargerData(

        @SerializedName("charger")
        val charger: Charger,

        @SerializedName("station")
        val station: Station

    ): Parcelable {
        @Parcelize
        data class Charger(

            @SerializedName("chargerId")
            val chargerId: String,

            @SerializedName("chargerStatus")
            val chargerStatus: String,

            @SerializedName("usageType")
            val usageType: String,

            @SerializedName("health")
            val health: String

        ): Parcelable{

            /**
             * chargerStatus stays a String; STATUS.valueOf on it throws IllegalArgumentException
             * unless the text matches a constant name exactly, case included.
             */
            enum class STATUS {

                AVAILABLE,
                BOOKED,
                CHARGING,
                STOPPED,
                UNAVAILABLE

            }

            enum class USAGE {
                PRIVATE,
                PUBLIC_PAID,
                PUBLIC_FREE,
                RESTRICTED_FREE,
                RESTRICTED_PAID
            }
        }
        @Parcelize
        data class Station(

            @SerializedName("location")
            val location: Location

        ): Parcelable {

            @Parcelize
            data class Location(
                @SerializedName("latitude")
                val latitude: Double,

                @SerializedName("longitude")
                val longitude: Double
            ): Parcelable
        }
    }
}
