/*
 * Connects the remote service client with local storage for charger logs and event logs. The
 * upload methods send an API token and a payload to the service, then turn the response into a
 * status code, a boolean or an exception. The other methods build rows or query them through the
 * DAOs of the AppDatabase instance obtained from the given context. Stored event logs can then be
 * read, have their retry count updated, or be deleted by id. Charger logs can be deleted by key.
 */
package com.selviLix.android.repository

import android.content.Context
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.services.BoltEarthService
import com.selviLix.android.data.AnalyticsObject
import com.selviLix.android.data.EventLogData
import com.selviLix.android.storage.database.AppDatabase
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.storage.database.data.EventLog
import com.selviLix.android.utilities.getCurrentTime
import okhttp3.RequestBody

class BoltEarthRepository {

    /**
     * Created once for each repository instance; because it is a var, it can be reassigned.
     */
    var boltService: BoltEarthService = BoltEarthService.create()

    suspend fun uploadChargingLogs(
        apiToken: String,
        requestBody: RequestBody
    ): Int {
        val response = boltService.uploadChargingLogs(
            apiToken,
            requestBody
        )

        // Returns 200 only when the call succeeds, a body is present and its status is 200. For
        // example, a body status of 500 throws the same exception as a failed call.
        return when {
            response.isSuccess() && response.result() != null -> {
                if (response.result()?.status == 200) {
                    response.result()?.status!!
                } else {
                    throw Exception("Failed to update booking")
                }
            }
            else -> {
                throw Exception("Failed to update booking")
            }
        }
    }


    // Upload Activity Logs
    suspend fun uploadEventLogs(
        apiToken: String,
        analyticsObject: AnalyticsObject
    ): Boolean {
        val response = boltService.uploadActivityLogs(
            apiToken,
            analyticsObject
        )

        // An unsuccessful response or a missing body returns false; a failed call throws.
        return when {
            response.isSuccess() && response.result() != null -> {
                true
            }
            else -> {
                false
            }
        }

    }


    //Charger Logs Code Start From Here
    //Insert Charger Logs
    suspend fun insertChargerLogs(context: Context, logType: String, logKey: String, logValue: String) {
        // The parameters arrive in the order type, key, value, but the constructor takes key,
        // value, type, followed by the current time.
        val log = ChargerLog(
            0,
            logKey,
            logValue,
            logType,
            getCurrentTime()
        )
        // Inserts through the database instance returned for this context.
        AppDatabase.getInstance(context).chargerLogsDao().insert(log)
    }

    //Get Charger Logs
    fun getChargerLogs(context: Context): List<ChargerLog> {
        // This is not a suspend function, so the query runs on whichever thread calls it.
        return AppDatabase.getInstance(context).chargerLogsDao().getLogs()
    }


    //Event Logs Start From Here
    //Insert Event Logs
    suspend fun insertEventLogs(context: Context, eventLogData: EventLogData) {
        // Copies the event data field by field in a fixed order, with a literal 0 in the first and
        // last positions.
        val log = EventLog(
            0,
            eventLogData.openUserId,
            eventLogData.boltUserId,
            eventLogData.appVersion,
            eventLogData.platform,
            eventLogData.activity,
            eventLogData.latitude,
            eventLogData.longitude,
            eventLogData.timezone,
            eventLogData.timeStamp,
            0
        )
        AppDatabase.getInstance(context).eventLogsDao().insert(log)
    }

    //Get Event Logs
    fun getEventLogs(context: Context): EventLog? {
        // Returns a single EventLog, not a list; null when none is stored.
        return AppDatabase.getInstance(context).eventLogsDao().getAllLog()
    }

    //Delete Event By Id
    suspend fun deleteEventLodById(context: Context, id: Long) {
        // Deletes the event log row whose id matches.
        AppDatabase.getInstance(context).eventLogsDao().deleteLogById(id)
    }

    //Update retry count in database
    suspend fun updateRetryCount(context: Context, id: Long, retryCount: Int) {
        // Passes the id and the new retry count straight to the DAO.
        AppDatabase.getInstance(context).eventLogsDao().updateRetryCount(id, retryCount)
    }

    //Delete Logs by bookingId
    suspend fun deleteLogsByBookingId(context: Context, bookingKey: String) {
        // Despite the repository's event-log methods nearby, this goes to the charger log DAO's
        // deleteLogByKey with the booking key.
        AppDatabase.getInstance(context).chargerLogsDao().deleteLogByKey(bookingKey)
    }

}
