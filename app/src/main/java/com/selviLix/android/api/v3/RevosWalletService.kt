/*
 * Declares the Retrofit contract for the wallet backend: creating a wallet, adding money, reading
 * the balance and transactions, checking an order's status, paying from the wallet, and filing
 * refund and withdrawal requests. Customer identity, amounts and remarks travel as query
 * parameters, and each method takes the token and Authorization values from its caller. create
 * builds the client the same way RevosBoltServiceV3.create does, and returns the generated
 * implementation.
 */
package com.selviLix.android.api.v3

import com.selviLix.android.api.baseUrlOf
import com.selviLix.android.api.v3.data.AddMoneyToWalletModel
import com.selviLix.android.api.v3.data.CreateWalletModel
import com.selviLix.android.api.v3.data.GetWalletDetailsModel
import com.selviLix.android.api.v3.data.OrderStatusModel
import com.selviLix.android.api.v3.data.RefundRequestModal
import com.selviLix.android.api.v3.data.UseFromWalletModel
import com.selviLix.android.api.v3.data.WalletTransactionsModel
import com.selviLix.android.api.v3.data.WithdrawalRequestModal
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
import retrofit2.http.Query

interface RevosWalletService {
    /*-------------------------------------- Wallet APIs ------------------------------*/

    @POST("wallet/createWallet")
    suspend fun createWallet(
        @Query("customerId") customerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<CreateWalletModel>

    /**
     * The customer's details and amount go in the URL-encoded query string, with amount 500 sent
     * as amount=500, while requestBody is sent as the POST body alongside them.
     */
    @POST("wallet/add")
    suspend fun addMoneyToWallet(
        @Query("customerId") customerId: String,
        @Query("customerEmail") customerEmail: String,
        @Query("customerPhone") customerPhone: String,
        @Query("customerName") customerName: String,
        @Query("amount") amount: Int,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<AddMoneyToWalletModel>

    @GET("wallet/getWallet")
    suspend fun getWalletDetails(
        @Query("customerId") customerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<GetWalletDetailsModel>

    /**
     * Authorization is nullable here, and when it is null Retrofit omits that header rather than
     * sending an empty one.
     */
    @GET("wallet/getTransactions")
    suspend fun getWalletTransactions(
        @Query("customerId") customerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String?
    ): Response<WalletTransactionsModel>

    @GET("wallet/orderStatus")
    suspend fun getOrderStatus(
        @Query("orderId") orderId: String,
        @Query("customerId") customerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<OrderStatusModel>

    /**
     * The amount is an Int with no conversion on this side, so its unit is whatever the caller and
     * server agree on.
     */
    @POST("wallet/useWallet")
    suspend fun useFromWallet(
        @Query("amount") amount: Int,
        @Query("customerId") customerId: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String,
        @Body requestBody: RequestBody
    ): Response<UseFromWalletModel>

    /**
     * The free-text remark is URL-encoded by Retrofit, so a space in it goes out as %20.
     */
    @POST("wallet/createRefundRequest")
    suspend fun createRefundRequest(
        @Query("customerId") customerId: String,
        @Query("bookingId") bookingId: String,
        @Query("amount") amount: Int,
        @Query("remark") remark: String,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<RefundRequestModal>

    @POST("wallet/createWithdrawalRequest")
    suspend fun createWithdrawalRequest(
        @Query("customerId") customerId: String,
        @Query("amount") amount: Int,
        @Header("token") token: String,
        @Header("Authorization") bearerToken: String
    ): Response<WithdrawalRequestModal>

    companion object {
        // The paths in this interface have no leading slash, so they resolve beneath the base URL.
        // If baseUrlOf keeps the v1/ segment, wallet/getWallet therefore lands under v1/.
        private const val BASE_URL = "https://wallet.service.example/v1/"

        // Builds a new OkHttpClient on every call, with BASIC logging, 100-second connect and read
        // timeouts and a default Gson converter.
        fun create(): RevosWalletService {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

            val httpClient = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build()

            val gson = GsonBuilder()
                .create()

            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrlOf(BASE_URL))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            return retrofit.create(RevosWalletService::class.java)
        }
    }
}
