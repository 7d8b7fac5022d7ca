/*
 * Sends a booking's consumed energy to the backend as a WorkManager job on the IO dispatcher. The
 * booking id, API token and energy value come from the work's input data, and the user token comes
 * from the "userPrefs" shared preferences. If any of them is missing or empty, the work ends as
 * failure. The energy value is wrapped in a JSON body and passed to updateBooking, and a non-null
 * response counts as success.
 */
package com.selviLix.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selviLix.android.repository.BoltRepositoryV3
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class UpdatePreviousBookingWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private val repository = BoltRepositoryV3()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val bookingId = inputData.getString("bookingId")
            val apiToken = inputData.getString("apiToken")
            val energyConsumed = inputData.getString("energyConsumed")
            val sharedPreferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            // This value is read from "userPrefs", not from input data, so the job needs a user
            // token saved on the device at the time it runs.
            val userToken = sharedPreferences.getString("user_token_key", null)

            // Check if bookingId is null or empty
            if (bookingId.isNullOrEmpty()) {
                // Failure, not retry, so WorkManager will not run this job again.
                return@withContext Result.failure()
            }

            // Check if apiToken is null or empty
            if (apiToken.isNullOrEmpty()) {
                return@withContext Result.failure()
            }

            // Check if energyConsumed is null or empty
            if (energyConsumed.isNullOrEmpty()) {
                return@withContext Result.failure()
            }
            // Check if userToken is null or empty
            if (userToken.isNullOrEmpty()) {
                return@withContext Result.failure()
            }
            val bodyJsonObject = JsonObject()
            // The value is added as a JSON string, so "3.5" is sent as {"energyConsumed":"3.5"}.
            bodyJsonObject.addProperty("energyConsumed",energyConsumed)
            val body = bodyJsonObject.toString().toRequestBody(
                "application/json".toMediaTypeOrNull()
            )
            val response = repository.updateBooking(bookingId,apiToken,userToken,body)
            // Handle the response
            if(response!=null){
                return@withContext Result.success()
            }else{
                return@withContext Result.failure()
            }
        } catch (e: Exception) {
            // Any exception is logged and ends the work as failure.
            Timber.e("UpdatePreviousBookingWorker "+"$e")
            return@withContext Result.failure()
        }
    }
}
