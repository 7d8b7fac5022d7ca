/*
 * Carries one booking's id, start and end, all non-null strings, as a Parcelable.
 */
package com.selviLix.android.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BoltBooking(var bookingId: String, var bookingStart: String, var bookingEnd: String) : Parcelable
