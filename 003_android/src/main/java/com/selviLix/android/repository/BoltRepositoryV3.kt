package com.selviLix.android.repository

import com.selviLix.android.BoltUser
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.BoltFeedbackServiceV3
import com.selviLix.android.api.v3.BoltKycServiceV3
import com.selviLix.android.api.v3.BoltMiscellaneousServiceV3
import com.selviLix.android.api.v3.RevosAuthServiceV3
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.AccountLinkingResponse
import com.selviLix.android.api.v3.data.AuthServiceResponseModal
import com.selviLix.android.exception.BoltException
import okhttp3.RequestBody
import java.net.HttpURLConnection

// Repository that talks to the Revos and Bolt V3 services.
class BoltRepositoryV3 {

    /**
     * Each service is a var, so it can be replaced after construction; every call uses whichever
     * instance is current.
     */
    var revosBoltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()
    var revosAuthService: RevosAuthServiceV3 = RevosAuthServiceV3.create()
    var revosWalletService: RevosWalletService = RevosWalletService.create()
    var boltKycService: BoltKycServiceV3 = BoltKycServiceV3.create()
    var boltFeedbackService: BoltFeedbackServiceV3 = BoltFeedbackServiceV3.create()
    var boltMiscellaneousServiceV3: BoltMiscellaneousServiceV3 = BoltMiscellaneousServiceV3.create()

    suspend fun registerWithRevos(
        boltUser: BoltUser,
        requestBody: RequestBody
    ): AuthServiceResponseModal {
        val response = revosAuthService.registerUser(
            boltUser.apiToken,
            requestBody = requestBody
        )
        // Success needs both a successful HTTP response and a non-null parsed body; either failing
        // gives the generic "Failed to register" error.
        if(response.isSuccess() && response.result() != null) {
            // The body carries its own status code, checked separately. 200, 201 and 206 count as
            // success; any other code throws with the body's message, which may be null.
            if (response.result()?.status == HttpURLConnection.HTTP_OK
                || response.result()?.status == HttpURLConnection.HTTP_CREATED
                || response.result()?.status == HttpURLConnection.HTTP_PARTIAL
            ) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to register")
        }
    }


    suspend fun loginWithRevos(
        boltUser: BoltUser,
        requestBody: RequestBody

    ): AuthServiceResponseModal {
        val response = revosAuthService.loginUser(
            boltUser.apiToken,
            requestBody = requestBody
        )
        if(response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK
                || response.result()?.status == HttpURLConnection.HTTP_PARTIAL
                || response.result()?.status == HttpURLConnection.HTTP_CREATED
            ) {
                return response.result()!!
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to login")
        }
    }
    /**
     * Unlike register and login, the OTP calls accept only a body status of 200.
     */
    suspend fun sendOTP(
        boltUser: BoltUser,
        bearerToken: String,
        requestBody: RequestBody
    ): String? {
        val response = revosAuthService.sendOTP(
            boltUser.apiToken,
            bearerToken,
            requestBody
        )
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK) {
                // The cast assumes the result is an AccountLinkingResponse; any other result type
                // throws ClassCastException instead of returning.
                return (response.result()!! as AccountLinkingResponse).message
            } else {
                // A non-200 status throws BoltException and requires a non-null message. verifyOTP
                // throws a plain Exception instead, so catching BoltException covers only send and
                // resend.
                throw BoltException(response.result()?.message!!)
            }
        } else {
            throw Exception("Failed to send OTP")
        }
    }


    suspend fun resendOTP(
        boltUser: BoltUser,
        bearerToken: String,
        requestBody: RequestBody
    ):String?{
        val response = revosAuthService.resendOTP(
            boltUser.apiToken,
            bearerToken,
            requestBody
        )
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK) {
                return (response.result()!! as AccountLinkingResponse).message
            } else {
                throw BoltException(response.result()?.message!!)
            }
        } else {
            // Resend failures reuse the send message, so the two are indistinguishable by text.
            throw Exception("Failed to send OTP")
        }
    }

    suspend fun verifyOTP(
        boltUser: BoltUser,
        bearerToken: String,
        requestBody: RequestBody
    ):String?{
        val response = revosAuthService.verifyOTP(
            boltUser.apiToken,
            bearerToken,
            requestBody
        )
        if (response.isSuccess() && response.result() != null) {
            if (response.result()?.status == HttpURLConnection.HTTP_OK) {
                return (response.result()!! as AccountLinkingResponse).message
            } else {
                throw Exception(response.result()?.message)
            }
        } else {
            throw Exception("Failed to verify OTP")
        }
    }

}
