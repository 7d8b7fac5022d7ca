/*
 * Declares a Retrofit interface for two unauthenticated GET lookups, a vehicle search and a
 * charger campaign check. It also has a factory that builds the client. create() puts a BASIC
 * logging interceptor and 100-second connect and read timeouts on a fresh OkHttpClient, then has
 * Retrofit generate the implementation with a Gson converter. Both calls return Response, so
 * non-2xx replies come back without throwing.
 */
package com.selviLix.android.api.v3

import com.selviLix.android.api.baseUrlOf
import com.selviLix.android.api.v3.data.ChargerRupeeCampaignCheckModel
import com.selviLix.android.api.v3.data.ChargerVehicleModel
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * No token or Authorization header is sent for these calls; requests carry only the query.
 */
interface BoltMiscellaneousServiceV3 {

    @GET("vehicles")
    @Headers("Content-Type: application/json")
    suspend fun getVehicleList(
        @Query("search") key: String?
    ): Response<ChargerVehicleModel>

    /**
     * A null chargerId is likewise left out of the URL rather than sent as text.
     */
    @GET("isRupeeCharger")
    @Headers("Content-Type: application/json")
    suspend fun isChargerFromRupeeCampaign(
        @Query("chargerId") chargerId: String?
    ): Response<ChargerRupeeCampaignCheckModel>

    companion object {
        // Must end in "/" or baseUrl() throws; "vehicles" then resolves to misc/vehicles.
        private val baseUrl = "https://misc.charging.example/misc/"
        // Each call builds a new OkHttpClient with its own connection pool.
        fun create(): BoltMiscellaneousServiceV3 {

            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.BASIC // or FULL, as needed

            // Only connect and read timeouts are raised; writes keep OkHttp's default.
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
                .create(BoltMiscellaneousServiceV3::class.java)
        }
    }
}
