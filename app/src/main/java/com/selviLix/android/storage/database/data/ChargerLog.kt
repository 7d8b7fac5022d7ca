/*
 * Room row and Parcelable value for one charger log entry. An id of 0 lets Room assign the key on
 * insert, and the other columns are nullable text.
 */
package com.selviLix.android.storage.database.data

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(tableName = "chargerLogs")
data class ChargerLog(
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var logKey: String? = null,
    var logValue: String? = null,
    var logType: String? = null,
    var timeStamp: String? = null
) : Parcelable
