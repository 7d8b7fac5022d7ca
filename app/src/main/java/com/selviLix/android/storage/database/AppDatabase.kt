/*
 * Room database with three tables (charger logs, booking events, event logs) that hands out one
 * DAO per table and keeps a single lazily built instance per process. The volatile field is read
 * without a lock, and only a null result enters the synchronized block that builds the database.
 */
package com.selviLix.android.storage.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.selviLix.android.storage.database.dao.ChargerBookingEventsDao
import com.selviLix.android.storage.database.dao.ChargerLogsDao
import com.selviLix.android.storage.database.dao.EventLogsDao
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.storage.database.data.EventLog

@Database(
    entities = [
        ChargerLog::class,
        ChargerBookingEvents::class,
        EventLog::class
    ], version = 1, exportSchema = false
)
abstract class AppDatabase():RoomDatabase() {
    abstract fun chargerLogsDao(): ChargerLogsDao
    abstract fun chargerBookingEventsDao(): ChargerBookingEventsDao

    abstract fun eventLogsDao(): EventLogsDao
    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                // This second null check stops a thread that waited on the lock from building
                // another database after the first thread has already stored one.
                instance?: buildDatabase(context).also { instance = it }
            }

        }
        private fun buildDatabase(context: Context): AppDatabase {
            // The database file is named "bolt-db". The callback overrides nothing, so it adds no
            // behaviour.
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "bolt-db"
            ).addCallback(object : RoomDatabase.Callback() {
            }).build()
        }

    }
}
