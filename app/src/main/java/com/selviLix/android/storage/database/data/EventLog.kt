/*
 * Room row of the eventLogs table, Parcelable for passing between components; id 0 lets Room
 * assign a key on insert, and retryCount, starting at 0, is the one mutable field, also set in the
 * table by EventLogsDao.updateRetryCount.
 */
package com.selviLix.android.storage.database.data

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(tableName = "eventLogs")
data class EventLog(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") val id: Long = 0,
    val openUserId: String? = null,
    val boltUserId: String? = null,
    val appVersion: String? = null,
    val platform: String? = null,
    val activity: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val timezone: String? = null,
    val timestamp: String? = null,
    var retryCount: Int = 0
) : Parcelable
