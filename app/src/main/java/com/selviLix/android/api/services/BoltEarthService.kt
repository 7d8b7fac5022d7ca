/*
 * Declares two suspend Retrofit endpoints that POST upload data with an optional "token" header,
 * and returns each raw Retrofit Response so callers can read the status and parse an
 * UploadLogsResponse. The companion factory wires these endpoints to the shared OkHttp client and
 * Gson instance, so serialization and client settings stay alike across instances.
 */
package com.selviLix.android.api.services

import com.selviLix.android.api.baseUrlOf
import com.selviLix.android.data.AnalyticsObject
import com.selviLix.android.data.UploadLogsResponse
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface BoltEarthService {

    /**
     * Relative path, so it resolves under the base URL's "charger/" segment to
     * ".../charger/v1/logs".
     */
    @POST("v1/logs")
    suspend fun uploadChargingLogs(
        @Header(value = "token") token: String?,
        @Body requestBody: RequestBody?
    ): Response<UploadLogsResponse>

    /**
     * The AnalyticsObject body is turned into JSON by the Gson converter factory that create
     * registers.
     */
    @POST("v1/data-log")
    suspend fun uploadActivityLogs(
        @Header(value = "token") token: String?,
        @Body analyticsObject: AnalyticsObject?
    ): Response<UploadLogsResponse>


    companion object {

        // Every call builds a new Retrofit proxy but reuses the shared client and Gson instance.
        fun create(): BoltEarthService {
            val mClient: OkHttpClient = BoltOkHttpClientBuilder.getOkhttpInstance()

            // Retrofit resolves the relative @POST paths against this base URL, so changing its
            // trailing segment moves both endpoints.
            return Retrofit.Builder()
                .baseUrl(baseUrlOf("https://api.charger-cloud.example/charger/"))
                .client(mClient)
                .addConverterFactory(GsonConverterFactory.create(BoltOkHttpClientBuilder.getGsonInstance()))
                .build()
                .create(BoltEarthService::class.java)
        }
    }
}
