/*
 * Declares the account endpoints: register and login, profile update, an OTP send, resend and
 * verify sequence, and account merging. create() builds the client for them. Register and login
 * carry only the token header, while every other call here also needs a bearer Authorization
 * header, so a caller must already hold that credential before updating, handling an OTP or
 * merging. Each method returns retrofit2.Response, so error bodies stay readable through
 * toResponseBody. The three OTP calls reply with AccountLinkingResponse, and the rest reply with
 * AuthServiceResponseModal.
 */
package com.selviLix.android.api.v3

import com.selviLix.android.api.baseUrlOf
import com.selviLix.android.api.v3.data.AccountLinkingResponse
import com.selviLix.android.api.v3.data.AuthServiceResponseModal
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

interface RevosAuthServiceV3 {

    /**
     * This call and loginUser are the only ones in this interface sent without an Authorization
     * header.
     */
    @POST("register/firebase")
    suspend fun registerUser(@Header("token") token:String, @Body requestBody: RequestBody): Response<AuthServiceResponseModal>

    @POST("login/firebase")
    suspend fun loginUser(@Header("token") token:String, @Body requestBody: RequestBody): Response<AuthServiceResponseModal>

    @POST("update")
    suspend fun updateUser(@Header("token") token:String, @Header("Authorization") bearerToken: String, @Body requestBody: RequestBody): Response<AuthServiceResponseModal>

    /**
     * sendOTP, resendOTP and verifyOTP share the same header and body shape and differ only in
     * path, so the caller decides which step of the OTP sequence runs.
     */
    @POST("sendOTP")
    suspend fun sendOTP(@Header("token") token:String, @Header("Authorization") bearerToken: String, @Body requestBody: RequestBody): Response<AccountLinkingResponse>

    @POST("resendOTP")
    suspend fun resendOTP(@Header("token") token:String, @Header("Authorization") bearerToken: String, @Body requestBody: RequestBody): Response<AccountLinkingResponse>

    @POST("verifyOTP")
    suspend fun verifyOTP(@Header("token") token:String, @Header("Authorization") bearerToken: String, @Body requestBody: RequestBody): Response<AccountLinkingResponse>

    /**
     * mergeAccount replies with AuthServiceResponseModal like register, login and update, not with
     * AccountLinkingResponse like the OTP calls.
     */
    @POST("update/mergeAccount")
    suspend fun mergeAccount(@Header("token") token:String, @Header("Authorization") bearerToken: String, @Body requestBody: RequestBody): Response<AuthServiceResponseModal>
    companion object {

        // Every path in this interface is relative, so each request resolves beneath the URL that
        // baseUrlOf builds from this value.
        private val baseUrl = "https://auth.charging.example/user/"

        // Each call builds a separate OkHttpClient and Retrofit instance. BASIC logging leaves out
        // headers and bodies, so token and Authorization values are not written to the log.
        fun create(): RevosAuthServiceV3 {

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
                .create(RevosAuthServiceV3::class.java)
        }
    }

}
