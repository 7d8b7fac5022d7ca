/*
 * Declares the feedback endpoints: one submits a user's feedback and one fetches questions for a
 * product type. create() builds the client for them. Unlike REVOSService, each call returns
 * retrofit2.Response, so an HTTP error comes back as a value that the caller can pass to
 * toResponseBody or result() instead of catching an exception. The client setup matches the other
 * services: BASIC logging, 100-second connect and read timeouts, and a default Gson converter.
 */
package com.selviLix.android.api.v3

import com.selviLix.android.api.baseUrlOf
import com.selviLix.android.api.v3.data.AddFeedbackResponse
import com.selviLix.android.api.v3.data.FeedbackQuestionsResponse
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
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

interface BoltFeedbackServiceV3 {
    /**
     * stage is sent as a request header here, whereas getPaymentMethod sends a stage as a query
     * parameter.
     */
    @POST("user/feedback/add")
    suspend fun addUserFeedback(
        @Header("token") token: String,
        @Header("stage") stage: String,
        @Header("Authorization") bearerToken: String,
        @Body request: RequestBody
    ): Response<AddFeedbackResponse>

    /**
     * productType is appended to the URL as a query parameter, and this call sends no stage.
     */
    @GET("user/questions")
    suspend fun getFeedbackQuestions(
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Query("productType") productType: String
    ): Response<FeedbackQuestionsResponse>

    companion object {

        private val baseUrl = "https://feedback.charging.example/"

        // Each call builds a separate OkHttpClient and Retrofit instance, so creating the service
        // per request repeats that setup every time.
        fun create(): BoltFeedbackServiceV3 {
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
                .create(BoltFeedbackServiceV3::class.java)
        }
    }
}
