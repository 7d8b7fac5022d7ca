/*
 * Background job that sends stored event logs to the server one at a time through the repository.
 * doWork runs uploadNextLog on the IO dispatcher. uploadNextLog fetches one log and hands it to
 * uploadLog, which sends it, then deletes it or raises its retry count, then calls uploadNextLog
 * again. The two methods recurse until no log is returned, which stops the worker. A missing token
 * or a caught exception ends the chain early.
 */
package com.selviLix.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selviLix.android.data.AnalyticsObject
import com.selviLix.android.repository.BoltEarthRepository
import com.selviLix.android.storage.database.data.EventLog
import com.selviLix.android.utilities.stopUploadEventLogsWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadEventLogsWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private val appContext = context

    private val repository = BoltEarthRepository()

    private suspend fun uploadNextLog() {
        val log = repository.getEventLogs(appContext)
        // A null log means the store is drained, so the worker is stopped instead of uploading.
        if (log != null) {
            uploadLog(log)
        } else {
            //Stop
            stopUploadEventLogsWorker(appContext)
        }
    }

    private suspend fun deleteChargerLog(id: Long) {
        repository.deleteEventLodById(appContext, id)
    }

    private suspend fun uploadLog(log: EventLog): Boolean {
        try {
            val token = inputData.getString("apiToken")
            // Returns without calling uploadNextLog, so the chain ends here, and doWork still
            // reports success because this result is ignored.
            if (token.isNullOrEmpty()) {
                return false
            }
            val analyticsObject = AnalyticsObject(
                open_user_id = log.openUserId,
                bolt_user_id = log.boltUserId,
                app_version = log.appVersion,
                platform = log.platform,
                activity = log.activity,
                latitude = log.latitude,
                longitude = log.longitude,
                timezone = log.timezone,
                timestamp = log.timestamp
            )
            val response = repository.uploadEventLogs(token, analyticsObject)
            if(response){
                deleteChargerLog(log.id)
            }
            else{
                // A log is dropped on a failure once its count exceeds 10. For example, a failure
                // at count 10 raises it to 11, and the next failure deletes it.
                if (log.retryCount > 10) {
                    deleteChargerLog(log.id)
                } else {
                    log.retryCount++
                    repository.updateRetryCount(appContext, log.id, log.retryCount)
                }
            }
            uploadNextLog()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    override suspend fun doWork(): Result {

        // The database and network calls run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                uploadNextLog()
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext Result.failure()
            }
            return@withContext Result.success()
        }
    }
}
