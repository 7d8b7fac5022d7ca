/*
 * Declares the product KYC endpoints for submit, update and fetch by product id. All three answer
 * with ChargerKycResponse wrapped in retrofit2.Response, so a non-2xx reply reaches the caller as
 * a value it can turn into a Failure through toResponseBody. Submit and update take a caller-built
 * RequestBody and differ only in path. create() builds the client with the same logging, timeouts
 * and Gson converter as the other services.
 */
package com.selviLix.android.api.v3

import com.selviLix.android.api.baseUrlOf
import com.selviLix.android.api.v3.data.ChargerKycResponse
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

interface BoltKycServiceV3 {
    @POST("product/submit")
    suspend fun submitChargerKyc(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body request: RequestBody
    ): Response<ChargerKycResponse>

    /**
     * This call has the same headers, body type and reply type as submitChargerKyc, so only the
     * chosen path tells the server which action to take.
     */
    @POST("product/update")
    suspend fun updateChargerKyc(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body request: RequestBody
    ): Response<ChargerKycResponse>

    /**
     * productId fills the {productId} segment and Retrofit URL-encodes it, so a slash inside the
     * id is escaped rather than adding a path segment.
     */
    @GET("product/{productId}")
    suspend fun getChargerKyc(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Path("productId") productId: String
    ): Response<ChargerKycResponse>

    companion object {

        private val baseUrl = "https://kyc.charging.example/"

        // Each call builds a separate OkHttpClient and Retrofit instance with BASIC logging and
        // 100-second connect and read timeouts.
        fun create(): BoltKycServiceV3 {
            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.BASIC // or FULL, as needed

            val httpClient = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS) // Set connection timeout
                .readTimeout(100, TimeUnit.SECONDS)    // Set read timeout
                .addInterceptor(logger)
                .build()

            return Retrofit.Builder()
                .baseUrl(baseUrlOf(baseUrl))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
                .build()
                .create(BoltKycServiceV3::class.java)
        }
    }
}
