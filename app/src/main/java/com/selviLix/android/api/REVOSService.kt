/*
 * Declares the charger booking, payment method, subscription and coupon endpoints, and builds one
 * Retrofit implementation of them. Every call is a suspend function that sends a token header and,
 * for most calls, a bearer Authorization header. The reply body is parsed by Gson straight into
 * its data type, so a non-2xx reply reaches the caller as a thrown HttpException rather than as a
 * value. Callers get an instance from create(), which chains a logging interceptor into an OkHttp
 * client and points Retrofit at the base URL through baseUrlOf.
 */
package com.selviLix.android.api

import com.selviLix.android.data.BookChargerData
import com.selviLix.android.data.CouponResponse
import com.selviLix.android.data.EndBookingData
import com.selviLix.android.data.GetPaymentAccountResponse
import com.selviLix.android.data.PaymentAccountResponse
import com.selviLix.android.data.SubscriptionResponse
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

interface REVOSService {

    /**
     * chargerId fills the {UID} segment, and the caller passes an already built RequestBody, which
     * Retrofit sends as is without the Gson converter.
     */
    @POST("charger/{UID}/book")
    suspend fun bookCharger(@Path("UID") chargerId: String, @Header("token") token:String, @Header("Authorization") bearerToken: String, @Body requestBody: RequestBody): BookChargerData

    /**
     * This path shares the charger/ prefix with bookCharger, but its segment is a booking id, not
     * a charger id.
     */
    @POST("charger/{bookingId}/end")
    suspend fun endBooking(@Path("bookingId") bookingId: String, @Header("token") token:String, @Header("Authorization") bearerToken: String, @Body requestBody: RequestBody): EndBookingData

    @POST("user/paymentmethod")
    suspend fun addPaymentMethod(@Header("token") token:String, @Header("Authorization") bearerToken: String, @Body requestBody: RequestBody?): PaymentAccountResponse

    /**
     * bearerToken is nullable here, and Retrofit leaves out a header whose value is null, so such
     * a request goes out with no Authorization header.
     */
    @DELETE("user/paymentmethod/{ID}")
    suspend fun deletePaymentMethod(@Path("ID") id: String, @Header("token") token:String,
                                    @Header("Authorization") bearerToken: String?): PaymentAccountResponse

    /**
     * stage goes into the query string, unlike the feedback service, which sends stage as a
     * header.
     */
    @GET("user/paymentmethod")
    suspend fun getPaymentMethod(@Header("token") token:String, @Header("Authorization") bearerToken: String?, @Query("stage") stage: String): GetPaymentAccountResponse

    @GET("user/subscriptions")
    suspend fun getActiveSubscription(@Header("token") token:String, @Header("Authorization") bearerToken: String): SubscriptionResponse

    @GET("user/coupons")
    suspend fun getCoupons(@Header("token") token:String,  @Header("Authorization") bearerToken: String): CouponResponse

    companion object {

        private val baseUrl = "https://api.charging.example/v2/"

        /**
         * Each call builds a separate OkHttpClient and Retrofit instance, so services created
         * apart share no connection pool.
         */
        fun create(): REVOSService {
            val logger = HttpLoggingInterceptor()
            // BASIC logs only the request line and the response code, size and timing, not headers
            // or bodies.
            logger.level = HttpLoggingInterceptor.Level.BASIC // or FULL, as needed

            // Connect and read each wait up to 100 seconds, so a stalled server keeps the calling
            // coroutine suspended for that long at each phase.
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
                .create(REVOSService::class.java)
        }
    }

}
