/*
 * Parcelable charging sample: current, voltage and energy readings with a string timestamp.
 */
package com.selviLix.android.api.v3.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BookingLog(
    var current : Float,
    var voltage : Float,
    var timestamp : String,
    var energy : Float
) : Parcelable
