/*
 * Runs as a WorkManager coroutine job on the IO dispatcher: it takes a charger id and API token
 * from the work input, reads the user token from the private userPrefs preferences, and pings the
 * charger through the repository. The job succeeds only when the reply is exactly "Pong"; any
 * other reply ends in failure.
 */
package com.selviLix.android.worker

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selviLix.android.repository.BoltRepositoryV3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class PingChargerLiveStatusWorker(private val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

  private val boltRepository = BoltRepositoryV3()

  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    try {
      val chargerId = inputData.getString("chargerId")
      val apiToken = inputData.getString("apiToken")
      val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
      val userToken = sharedPreferences.getString("user_token_key", null)
      // A missing value returns failure rather than retry, so WorkManager does not run this job
      // again.
      if (chargerId == null || apiToken == null || userToken == null) {
        return@withContext Result.failure()
      }
      val response = boltRepository.ping(apiToken, userToken, chargerId)
      if (response == "Pong") {
        Result.success()
      } else {
        Result.failure()
      }
    } catch (e: Exception) {
      Timber.e("PingChargerLiveStatusWorker $e")
      Result.failure()
    }
  }
}
