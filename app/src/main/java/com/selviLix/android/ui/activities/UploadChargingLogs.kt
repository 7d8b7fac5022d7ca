/*
 * Sends one map entry to the repository as a charging-log upload. The key is passed as the first
 * argument, and the value is wrapped as {"data": value} JSON. Results are only logged: any status
 * other than 200, or any exception, is reported as a failure and swallowed.
 */
package com.selviLix.android.ui.activities

import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

internal suspend fun uploadChargingLogs(activity: ChargerControlActivity, message: Map.Entry<*, *>) {
    try {
        val jsonObject = JsonObject()
        jsonObject.addProperty("data", "${message.value}")

        val jsonString = jsonObject.toString()
        val jsonBody: RequestBody =
            jsonString.toRequestBody("application/json".toMediaTypeOrNull())

        val uploadLog = activity.repository.uploadChargingLog(
            "${message.key}", activity.apiToken, activity.bearerToken, jsonBody
        )

        if (uploadLog != 200) {
            Timber.d("Failed to upload logs")
        } else {
            Timber.d("Logs uploaded successfully")
        }
    } catch (e: Exception) {
        Timber.d("Failed to upload logs")
    }
}
