/*
 * Declares the Retrofit contract for the charger backend: finding chargers on a map or in a list,
 * registering and updating chargers, the booking lifecycle (book, start, stop, end, cancel,
 * update), payment init and confirm, OTA firmware download and status, charging logs, earnings,
 * keys and sharing. Each method is a suspend function and takes the token and Authorization header
 * values from its caller, because the client built in the companion adds no headers itself. The
 * companion's create wires OkHttp, a Gson converter and Retrofit, then returns the generated
 * implementation. Request bodies arrive already built as RequestBody, and Gson decodes replies
 * into the data classes.
 */
package com.selviLix.android.api.v3

import com.selviLix.android.api.baseUrlOf
import com.selviLix.android.api.v3.data.BookingLogsResponse
import com.selviLix.android.api.v3.data.ChargerResponse
import com.selviLix.android.api.v3.data.ChargersOnMapModel
import com.selviLix.android.api.v3.data.GetAllChargers
import com.selviLix.android.api.v3.data.KeyResponse
import com.selviLix.android.api.v3.data.NearestChargersListModel
import com.selviLix.android.api.v3.data.ShareChargerResponse
import com.selviLix.android.data.BookChargerData
import com.selviLix.android.data.ChargerModelResponse
import com.selviLix.android.data.ChargerPingResponse
import com.selviLix.android.data.EarningResponse
import com.selviLix.android.data.OTAResponse
import com.selviLix.android.data.UpdateBookingData
import com.selviLix.android.data.UploadLogsResponse
import com.selviLix.android.data.UserBookingData
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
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
import retrofit2.http.Query

/**
 * Most methods return Response, so callers must check isSuccessful and allow for a null body;
 * bookCharger is the one method that returns its body type directly.
 */
interface RevosBoltServiceV3 {
    /*-------------------------------------- Booking APIs ------------------------------*/

    @GET("charger/getAvailable")
    suspend fun getAvailableChargers(
        @Query("lat_top") latTop: Double,
        @Query("lng_left") longLeft: Double,
        @Query("lat_bottom") latBottom: Double,
        @Query("lng_right") longRight: Double,
        @Query("twentyFourSeven") twentyFourSeven: Boolean?,
        @Query("usageType") usageType: String?,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<ChargersOnMapModel>

    @GET("charger/getAvailableList")
    suspend fun getNearestChargersList(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("first") first: Int,
        @Query("skip")skip:Int,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<NearestChargersListModel>

    @POST("charger/register")
    suspend fun registerCharger(
        @Header("token") token: String,
        @Header("stage") stage: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody?
    ): Response<ChargerResponse>

    @POST("charger/{chargerId}/syncInfo")
    suspend fun syncBookingData(
        @Path("chargerId") chargerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody?
    ): Response<ChargerResponse>

    @POST("charger/{chargerId}/update")
    suspend fun updateCharger(
        @Path("chargerId") chargerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<ChargerResponse>

    @GET("charger/types")
    suspend fun getChargerModels(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<ChargerModelResponse>

    @GET("charger/get/{chargerId}")
    suspend fun getChargerById(
        @Path("chargerId") chargerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<ChargerResponse>

    @GET("user/bookings")
    suspend fun getUserBookings(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<UserBookingData>

    /**
     * The placeholder is named UID but is bound to chargerId, and the two names must stay in step.
     * Because the return type is the bare body, Retrofit throws an HttpException on a non-2xx
     * reply instead of handing back a Response to inspect.
     */
    @POST("charger/{UID}/book")
    suspend fun bookCharger(
        @Path("UID") chargerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): BookChargerData


    @POST("charger/prepaid/{chargerId}/book")
    suspend fun prepaidBooking(
        @Path("chargerId") chargerId: String,
        @Header("token") token: String,
        @Header("stage") stage: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<BookChargerData>

    @POST("charger/postpaid/{chargerId}/book")
    suspend fun postpaidBooking(
        @Path("chargerId") chargerId: String,
        @Header("token") token: String,
        @Header("stage") stage: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<BookChargerData>

    @POST("charger/{bookingId}/start")
    suspend fun startCharging(
        @Path("bookingId") bookingId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<BookChargerData>

    @POST("charger/{bookingId}/stop")
    suspend fun stopCharging(
        @Path("bookingId") bookingId: String,
        @Body requestBody: RequestBody,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<BookChargerData>

    @POST("charger/{bookingId}/end")
    suspend fun endBooking(
        @Path("bookingId") bookingId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<BookChargerData>


    @POST("charger/{bookingId}/cancel")
    suspend fun cancelBooking(
        @Path("bookingId") bookingId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<BookChargerData>

    /**
     * The path segment is the charger's BLE name, not its charger id.
     */
    @POST("charger/{bleName}/ping")
    suspend fun ping(
        @Path("bleName") bleName: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<ChargerPingResponse>

    /**
     * Posts to the same updateOtaStatus endpoint as updateDeviceOtaStatus, with the caller's body
     * sent as given, so the two methods differ only in name.
     */
    @POST("charger/{chargerId}/updateOtaStatus")
    suspend fun pingConnected(
        @Path("chargerId") chargerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body body: RequestBody
    ): Response<ChargerResponse>

    @GET("user/chargers")
    suspend fun getMyChargers(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<GetAllChargers>

    @POST("charger/{bookingId}/updateBooking")
    suspend fun updateBooking(
        @Path("bookingId") bookingId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<UpdateBookingData>

    @POST("charger/{bookingId}/logs")
    suspend fun uploadChargingLog(
        @Path("bookingId") bookingId: String?,
        @Header("token") token: String?,
        @Header("Authorization") bearerToken: String?,
        @Body body: RequestBody?
    ): Response<UploadLogsResponse>

    @POST("charger/{bookingId}/pay/init")
    suspend fun initPayment(
        @Path("bookingId") bookingId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<BookChargerData>

    @POST("charger/{bookingId}/pay/confirm")
    suspend fun confirmPayment(
        @Path("bookingId") bookingId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<BookChargerData>

    @POST("charger/{bookingId}/pay/confirm")
    suspend fun confirmPayment(
        @Path("bookingId") bookingId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<BookChargerData>

    @GET("charger/ota/{version}")
    suspend fun downloadOtaFileBuffer(
        @Path("version") version: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<OTAResponse>

    @POST("charger/{chargerId}/updateOtaStatus")
    suspend fun updateDeviceOtaStatus(
        @Path("chargerId") chargerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body body: RequestBody
    ): Response<ChargerResponse>

    /**
     * When chargerId is null, Retrofit drops the chargerId query parameter rather than sending an
     * empty value.
     */
    @GET("user/earnings")
    suspend fun getEarnings(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Query("chargerId") chargerId: String?
    ): Response<EarningResponse>

    /**
     * The leading slash makes Retrofit resolve this path against the host root, ignoring any path
     * segment in the base URL; the same holds for getBookingLogs.
     */
    @GET("/restricted/key")
    suspend fun getKey(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<KeyResponse>

    @GET("/charger/{bookingId}/logs/typef")
    suspend fun getBookingLogs(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Path("bookingId") bookingId: String
    ):Response<BookingLogsResponse>

    @POST("charger/share")
    suspend fun shareCharger(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body body: RequestBody
    ): Response<ShareChargerResponse>

    companion object {
        // Passed through baseUrlOf before use, so the URL Retrofit receives is whatever that
        // function returns.
        private const val BASE_URL = "https://bolt.service.example/"

        // Each call builds a new OkHttpClient with its own connection pool and threads, so one
        // returned instance should be shared rather than created per request.
        fun create(): RevosBoltServiceV3 {
            val loggingInterceptor = HttpLoggingInterceptor()
            // BASIC logs only the request and response lines, so the token and Authorization
            // headers and the bodies are not written to the log.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

            // Connect and read timeouts are both 100 seconds; the write timeout stays at OkHttp's
            // default.
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build()

            // Default Gson, with no naming policy, so model field names must match the JSON keys
            // or carry their own annotations.
            val gson = GsonBuilder()
                .create()

            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrlOf(BASE_URL))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
            return retrofit.create(RevosBoltServiceV3::class.java)
        }
    }
}
