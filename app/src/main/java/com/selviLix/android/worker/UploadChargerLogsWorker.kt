/*
 * Uploads stored charger logs one at a time on the IO dispatcher: doWork calls uploadPendingLogs,
 * which reads the logs from the repository and passes the first one to uploadChargerLog. A 200
 * response deletes that log by id and calls uploadPendingLogs again, so uploading continues until
 * no logs remain or a log is not accepted. Once no logs remain and no active booking is found, the
 * worker stops itself through stopUploadLogsWorker.
 */
package com.selviLix.android.worker

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.utilities.stopUploadLogsWorker
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class UploadChargerLogsWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    private val repository = BoltRepositoryV3()

    /**
     * Returns failure only if an exception escapes uploadPendingLogs; a rejected or skipped upload
     * still ends as success, because the Boolean from uploadChargerLog is ignored.
     */
    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                uploadPendingLogs()
                Result.success()
            } catch (e: Exception) {
                e.printStackTrace()
                Result.failure()
            }
        }
    }

    private suspend fun uploadChargerLog(log: ChargerLog): Boolean {
        return try {
            // The "apiToken" input value is passed to the upload call as the booking id.
            val bookingId = inputData.getString("apiToken")
            // get the user token from the shared preferences
            val sharedPreferences: SharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            val token = sharedPreferences.getString("user_token_key", null)

            // If either value is missing, the log stays stored and nothing is sent.
            if (bookingId.isNullOrEmpty() || token.isNullOrEmpty()) {
                return false
            }

            val requestJson = JsonObject().apply {
                addProperty("data", log.logValue)
            }

            val requestBody = requestJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
            // A null logKey throws at the assertion, is caught below, and returns false.
            val responseCode = repository.uploadChargingLog(
                log.logKey!!, bookingId, token, requestBody
            )
            // Any code other than 200 keeps the log and ends the chain, yet the method still
            // returns true.
            if (responseCode == 200) {
                deleteChargerLogs(log.id)

                // retry to see if there are more logs to upload
                uploadPendingLogs()
            }
            true

        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private suspend fun uploadPendingLogs() {
        val logs = repository.getChargerLogs(context)

        // A null result is handled the same as an empty list.
        if (logs.isNullOrEmpty()) {
            // Nothing to upload, stop the worker if no booking is active

            val bookingIdMap = repository.getActiveBookingDataMap(context)
            if (bookingIdMap.isNullOrEmpty()) {
                stopUploadLogsWorker(context)
            }
            return
        }

        // Only the first log is sent here; the rest follow through the recursive call after each
        // delete.
        uploadChargerLog(logs[0])
    }

    private suspend fun deleteChargerLogs(key: Int) {
        repository.deleteChargerLogsById(context, key)
    }
}
