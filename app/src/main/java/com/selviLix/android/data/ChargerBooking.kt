/*
 * Describes one charger booking, covering timing, status, payment, settlement, customer and
 * feedback, as a Parcelable value.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parcel code from these constructor properties; only userFeedback and
 * userRating can change after creation, and userRating may be null.
 */
@Parcelize
data class ChargerBooking(
    val bookingId: String,
    val bookingTime: String,
    val bookingStatus: String,
    val bookingType: String?,
    val bookingStart: String,
    val bookingEnd: String,
    val energyConsumed: Float = 0f,
    val bookingDuration: Double,
    val amount: Float,
    val paymentStatus: String,
    val transactionId: String,
    val registrantCost: String,
    val settlementStatus: String,
    val customerName: String,
    val customerContact: String,
    var userFeedback: Boolean, // true if feedback given
    var userRating: Int?    = 0
) : Parcelable
