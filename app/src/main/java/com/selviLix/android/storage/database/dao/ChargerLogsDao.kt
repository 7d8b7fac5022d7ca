/*
 * Data access for chargerLogs. It reads all rows in timeStamp order, inserts with replace when ids
 * conflict, and deletes rows by logKey, by id, or all at once.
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
     * logs
     */
    @Query("SELECT * FROM chargerLogs ORDER BY timeStamp")
    fun getLogs(): List<ChargerLog>

    /**
     * insert
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chargerLog: ChargerLog)

    /**
     * delete
     */
    @Query("DELETE FROM chargerLogs WHERE logKey = :logKey")
    suspend fun deleteLogByKey(logKey: String)

    @Query("DELETE FROM chargerLogs")
    suspend fun deleteAllLogs()

    /**
     * Removes one row by its generated key, while deleteLogByKey removes every row that shares a
     * key.
     */
    @Query("DELETE FROM chargerLogs WHERE id = :id")
    suspend fun deleteLogById(id: Int)
}
