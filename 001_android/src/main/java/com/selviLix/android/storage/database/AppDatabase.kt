/*
 * Room database over the chargerLogs and eventLogs tables, served as one shared instance built on
 * first request; callers reach rows through the two DAO accessors.
 */
package com.selviLix.android.storage.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.selviLix.android.storage.database.dao.ChargerLogsDao
import com.selviLix.android.storage.database.dao.EventLogsDao
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.storage.database.data.EventLog

@Database(entities = [ChargerLog::class, EventLog::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun chargerLogsDao(): ChargerLogsDao
    abstract fun eventLogsDao(): EventLogsDao

    companion object {
        /**
         * Volatile so the unlocked read sees an instance set by another thread.
         */
        @Volatile private var instance: AppDatabase? = null

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "bolt-db"
            ).addCallback(object : RoomDatabase.Callback() {
            }).build()
        }

        fun getInstance(context: Context): AppDatabase {
            // The unlocked read skips locking once built; the re-check inside synchronized stops
            // two threads that both saw null from each building a database.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }
    }

}
