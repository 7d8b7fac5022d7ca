/*
 * Runs as a WorkManager coroutine job on the IO dispatcher that needs a charger id, API token and
 * firmware version in the work input, plus the stored user token, before it pings through the
 * repository. The reply is not checked, so success means only that the call returned without
 * throwing.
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

class PingFirmwareVersionWorker(private val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

  private val boltRepository = BoltRepositoryV3()

  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    try {
      val chargerId = inputData.getString("chargerId")
      val apiToken = inputData.getString("apiToken")
      val firmwareVersion = inputData.getString("firmwareVersion")
      val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
      val userToken = sharedPreferences.getString("user_token_key", null)
      // isNullOrEmpty rejects both null and empty strings, and the chain smart-casts each value to
      // non-null for the ping call below.
      if (chargerId.isNullOrEmpty()) {
        return@withContext Result.failure()
      } else if (apiToken.isNullOrEmpty()) {
        return@withContext Result.failure()
      } else if (firmwareVersion.isNullOrEmpty()) {
        return@withContext Result.failure()
      } else if (userToken.isNullOrEmpty()) {
        return@withContext Result.failure()
      }
      boltRepository.ping(apiToken, userToken, chargerId)
      Result.success()
    } catch (e: Exception) {
      Timber.e("PingChargerLiveStatusWorker $e")
      Result.failure()
    }
  }
}
