/*
 * Sends the charger's firmware version and initialisation flag as JSON to the repository's
 * connected ping, with the activity's API and bearer tokens, then logs the response. Any exception
 * while building or sending the request ends the block silently.
 */
package com.selviLix.android.ui.activities

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class PingConnectedRequest (
    private val activationState: Int,
    private val firmwareVersion: String,
    private val activity: ChargerControlActivity,
    private val chargerId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val response = try {
            // Only activation state 2 counts as initialised, and the flag is sent as the string
            // "true" or "false", not as a JSON boolean.
            val isInitialised = if (activationState == 2) "true" else "false"
            val jsonBody = JsonObject().apply {
                addProperty("version", firmwareVersion)
                addProperty("isInitialised", isInitialised)
            }.toString().toRequestBody("application/json".toMediaTypeOrNull())

            activity.repository.pingConnected(chargerId, activity.apiToken, activity.bearerToken, jsonBody)
        } catch (e: Exception) {
            return
        }

        try {
            Timber.d("pingConnected: $response")
        } catch (e: Exception) {
            // Nothing to do here
        }
    }
}
