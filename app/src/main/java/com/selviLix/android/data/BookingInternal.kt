/*
 * Maps one booking record from JSON through Gson, with each property bound to its exact JSON key
 * by SerializedName. The nested STATUS, BOOKING_TYPE and Remarks types name the string values
 * these fields can hold. Only bookingStatus, paymentStatus and assetInternal can change after the
 * object is built.
 */
package com.selviLix.android.data

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals, hashCode, toString and copy use only the constructor properties, so
 * assetInternal plays no part in them and copy leaves it unset. Reading assetInternal before Gson
 * fills it throws UninitializedPropertyAccessException.
 */
data class BookingInternal(
    @SerializedName("bookingId")
    val id: String,
    @SerializedName("vehicleType")
    val vehicleType : String,
    @SerializedName("bookingTime")
    val bookingTime : String,
    @SerializedName("bookingStatus")
    var bookingStatus: String, // booking status
    @SerializedName("bookingType")
    val bookingType : String?,
    @SerializedName("bookingStart")
    val bookingStart : String,
    @SerializedName("bookingEnd")
    val bookingEnd : String,
    @SerializedName("bookingDuration")
    val bookingDuration : Double,
    @SerializedName("amount")
    val amount : Float,
    @SerializedName("paymentStatus")
    var paymentStatus : String,
    @SerializedName("paymentType")
    val paymentType : String,
    @SerializedName("vendorSplit")
    val vendorSplit : String,
    @SerializedName("cftoken")
    val cftoken : String,
    @SerializedName("energyConsumed")
    val energyConsumed : Float,
    @SerializedName("transactionId")
    val transactionId : String,
    @SerializedName("userFeedback")
    val userFeedback : Boolean,
    @SerializedName("userRating")
    val userRating : Int?,
    @SerializedName("connectorId")
    val connectorId : Int?
){
    /**
     * The booked charger's BLE identity (name, MAC, key), as ChargerControlManager reads it.
     */
    @SerializedName("asset")
    lateinit var assetInternal: AssetInternal

    /**
     * bookingStatus and bookingType are plain strings, so values outside STATUS or BOOKING_TYPE
     * still deserialize without error.
     */
    enum class STATUS
    {
        BOOKED,
        CANCELLED,
        PAYMENT_COMPLETE,
        ACTIVE,
        ENDED,
        PAYMENT_PENDING,
        TERMINATED_FAILED_PAYMENT,
        TERMINATED,
        PAYMENT_INITIALISED
    }

    /**
     * bookingType is nullable, so a booking may match neither entry as well as an unlisted value.
     */
    enum class BOOKING_TYPE
    {
        INSTANT_POSTPAID,
        INSTANT_PREPAID
    }

    /**
     * Remarks only groups string constants in its companion object, so no instance is needed to
     * read them.
     */
    class Remarks
    {
        // Being const val, these strings are inlined wherever they are used.
        companion object{
            const val OWNER = "Booked by owner"
            const val PUBLIC_FREE_BOOKING = "PUBLIC_FREE charger booking"
            const val RESTRICTED_FREE_BOOKING = "RESTRICTED_FREE charger booking"
            const val FREE_BOOKING = "FREE charge using coupon or discount"
            const val CASH_FREE_PAYMENT_PENDING = "initiating cashFree pending payment booking"
            /**
             * DIRECT_UPI ends with DELIMITER, so the two markers must stay identical if either
             * changes.
             */
            const val DIRECT_UPI = "direct upi payment <RD>"
            const val DELIMITER = "<RD>"
        }
    }
}
