/*
 * Room row and Parcelable value for one booking event: a generated integer id plus nullable
 * booking id, request, event type and timestamp, all stored as text.
 */
package com.selviLix.android.storage.database.data

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(tableName = "chargerBookingEvents")
data class ChargerBookingEvents(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var bookingId: String? = null,
    var request: String? = null,
    var evenType: String?=null, //e.g. EndBooking/CancelBooking
    var timeStamp: String?=null
) : Parcelable
