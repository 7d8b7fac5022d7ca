/*
 * Models a booking-logs reply that Gson fills from JSON by the SerializedName keys. A status code
 * and message wrap a list of entries, and each entry holds one electrical reading for a booking.
 * The entry and reading types are Parcelable, but the outer reply is not, so only the list or
 * single entries can go into a Bundle.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

data class BookingLogsResponse(

    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: ArrayList<Data> = ArrayList()

) {

    /**
     * Parcelize builds the parcel code from the constructor properties, so Source must be
     * parcelable too.
     */
    @Parcelize
    data class Data(

        @SerializedName("_index")
        val Index: String,
        @SerializedName("_type")
        val Type: String,
        @SerializedName("_id")
        val Id: String,
        @SerializedName("_score")
        val Score: Double,
        @SerializedName("_source")
        val Source: SourceValue

    ) : Parcelable {

        /**
         * Timestamp stays an unparsed string, and the Float fields read JSON numbers at single
         * precision.
         */
        @Parcelize
        data class SourceValue(

            @SerializedName("type")
            val type: String,
            @SerializedName("UID")
            val UID: String,
            @SerializedName("bookingId")
            val bookingId: String,
            @SerializedName("timestamp")
            val timestamp: String,
            @SerializedName("sampleFrequency")
            val sampleFrequency: Float,
            @SerializedName("current")
            val current: Float,
            @SerializedName("voltage")
            val voltage: Float,
            @SerializedName("activePower")
            val activePower: Float,
            @SerializedName("energy")
            val energy: Float

        ) : Parcelable

    }

}
