/*
 * Room DAO for eventLogs: lists every row or just the earliest by timeStamp, inserts with
 * replacement, deletes by id or all rows, and rewrites one row's retryCount.
 */
package com.selviLix.android.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selviLix.android.storage.database.data.EventLog

@Dao
interface EventLogsDao {

    @Query("SELECT * FROM eventLogs ORDER BY timeStamp")
    fun getAllLogs(): List<EventLog>

    /**
     * Returns only the row whose timeStamp string sorts first, or null when the table is empty.
     */
    @Query("SELECT * FROM eventLogs ORDER BY timeStamp Limit 1")
    fun getAllLog(): EventLog?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(eventLog: EventLog)

    @Query("DELETE FROM eventLogs WHERE id = :id")
    suspend fun deleteLogById(id: Long)

    @Query("DELETE FROM eventLogs")
    suspend fun deleteAllLogs()

    /**
     * Changes only retryCount; an id with no row updates nothing and raises no error.
     */
    @Query("UPDATE eventLogs SET retryCount = :retryCount WHERE id =:id")
    suspend fun updateRetryCount(id: Long, retryCount: Int)

}
