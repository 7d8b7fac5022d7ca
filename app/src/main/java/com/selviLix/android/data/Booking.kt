/*
 * A booking as a Parcelable value, so it can pass between Android components with its charger.
 */
package com.selviLix.android.data

import android.os.Parcelable
import com.selviLix.android.api.v3.data.BoltCharger
import kotlinx.parcelize.Parcelize

@Parcelize
data class Booking(
    val id: String,
    val charger: BoltCharger,
    val bookingTime: String,
    val bookingStatus: String,
    val bookingType: String?,
    val bookingStart: String,
    val bookingEnd: String,
    val energyConsumed: Float = 0.0f,
    val bookingDuration: Double,
    val amount: Float,
    val paymentStatus: String,
    val transactionId: String,
    var userFeedback: Boolean,
    var userRating: Int? = 0
): Parcelable
