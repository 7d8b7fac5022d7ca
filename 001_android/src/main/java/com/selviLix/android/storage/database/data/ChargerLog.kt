/*
 * Room row of the chargerLogs table, also Parcelable for passing between Android components; an id
 * of 0 lets Room assign the next key on insert.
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
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") val id: Long = 0,
    val logKey: String? = null,
    val logValue: String? = null,
    val logType: String? = null,
    val timeStamp: String? = null
) : Parcelable
