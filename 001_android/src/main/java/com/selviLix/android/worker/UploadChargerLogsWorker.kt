/*
 * Uploads stored charger logs to a server in batches of ten from a background work job. doWork
 * runs on the IO dispatcher and calls uploadNextBatch. That method reads the stored logs and calls
 * stopUploadLogsWorker when there are none; otherwise it hands the first ten to uploadLogs. After
 * a 200 response, uploadLogs deletes that batch and calls uploadNextBatch again, so the loop goes
 * on until the store is empty or a response is not 200. The API token comes from the worker's
 * input data and the user id from the "userPrefs" shared preferences.
 */
package com.selviLix.android.worker

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.selviLix.android.repository.BoltEarthRepository
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.storage.database.data.ChargerLogType
import com.selviLix.android.utilities.stopUploadLogsWorker
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class UploadChargerLogsWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private val repository = BoltEarthRepository()

    /**
     * Returns true whenever the request completes, whatever its status code, and returns false on
     * a missing token or a thrown exception.
     */
    private suspend fun uploadLogs(logs: List<ChargerLog>): Boolean {
        try {
            val apiToken: String? = inputData.getString("apiToken")
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            val userId = sharedPreferences.getString("user_token_key", null)

            if (apiToken.isNullOrEmpty()) {
                return false
            }
            val bodyJsonObject = JsonObject()
            val logsArray = JsonArray()
            for (log in logs) {
                val logObject = JsonObject()
                // Logs of any other type are still sent, as objects holding only "data".
                when (log.logType) {
                    ChargerLogType.BOOKING.toString() -> {
                        logObject.addProperty("bookingId", log.logKey)
                    }

                    ChargerLogType.CHARGER.toString() -> {
                        logObject.addProperty("chargerId", log.logKey)
                    }
                }
                logObject.addProperty("data", log.logValue)
                logsArray.add(logObject)
            }
            bodyJsonObject.add("logs", logsArray)
            bodyJsonObject.addProperty("userId", userId)
            val json = bodyJsonObject.toString()
            val body = json.toRequestBody("application/json".toMediaTypeOrNull())
            Timber.d(
                "UploadLogs api call: \nlogsList:\n%s\n\nuserId: %s",
                logsArray,
                userId
            )
            // The result is compared as a status code; anything other than 200 leaves the batch
            // stored and ends the loop.
            val response = repository.uploadChargingLogs(apiToken, body)
            // On success, remove the uploaded logs and continue with the next batch
            if (response == 200) {
                deleteUploadedLogs(logs)
                // Each success nests another call, so 25 stored logs give uploads of 10, 10 and 5,
                // then a final call that finds none.
                uploadNextBatch()
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private suspend fun uploadNextBatch() {
        val logs = repository.getChargerLogs(context)
        if (logs.isEmpty()) {
            stopUploadLogsWorker(context)
            return
        }
        val batchSize = 10
        // With 7 stored logs, minOf gives 7, so the whole list is sent.
        val logsToUpload = logs.subList(0, minOf(logs.size, batchSize))
        uploadLogs(logsToUpload)
    }

    private suspend fun deleteUploadedLogs(logs: List<ChargerLog>) {
        // By id, so logs of the same booking that were not in this batch stay stored.
        logs.forEach { log ->
            BoltRepositoryV3().deleteChargerLogsById(context, log.id.toInt())
        }
    }

    /**
     * Returns failure only when the first read of stored logs, or stopping the worker, throws.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            uploadNextBatch()
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure()
        }
    }
}
