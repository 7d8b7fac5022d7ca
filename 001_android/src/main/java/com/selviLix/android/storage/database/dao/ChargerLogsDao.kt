/*
 * Room DAO for the chargerLogs table: lists rows by timeStamp, inserts with replacement on an id
 * clash, and deletes by id, by logKey or everything.
 */
package com.selviLix.android.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selviLix.android.storage.database.data.ChargerLog

@Dao
interface ChargerLogsDao {

    /**
     * Sorts timeStamp as text; not suspend, so call it off the main thread.
     */
    @Query("SELECT * FROM chargerLogs ORDER BY timeStamp")
    fun getAllLogs(): List<ChargerLog>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chargerLog: ChargerLog)

    @Query("DELETE FROM chargerLogs WHERE id = :id")
    suspend fun deleteLogById(id: Int)

    @Query("DELETE FROM chargerLogs WHERE logKey = :logKey")
    suspend fun deleteLogByKey(logKey: String)

    @Query("DELETE FROM chargerLogs")
    suspend fun deleteAllLogs()

}
