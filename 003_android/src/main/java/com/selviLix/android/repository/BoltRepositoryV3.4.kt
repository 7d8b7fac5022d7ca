package com.selviLix.android.repository

import com.selviLix.android.BoltUser
import com.selviLix.android.api.response.errorResult
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.data.BookingData
import com.selviLix.android.exception.BoltException
import okhttp3.RequestBody

/**
 * Each call returns booking data only when the HTTP response succeeds and the parsed body carries
 * the expected status and booking data; anything else throws.
 */
internal class BoltRepositoryV3 {
    var revosBoltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()

    private var walletService: RevosWalletService = RevosWalletService.create()

    // Booking Methods
    suspend fun postpaidBooking(
        boltUser: BoltUser,
        bearerToken: String,
        stage: String,
        chargerId: String,
        requestBody: RequestBody
    ): BookingData {
        val response = revosBoltService.postpaidBooking(
            chargerId,
            boltUser.apiToken,
            stage,
            bearerToken,
            requestBody
        )

        if (response.isSuccess && response.result() != null) {
            // Creating a booking expects status 201, while the other calls expect 200. A
            // successful response with any other status or no booking throws a plain Exception
            // carrying the server's message.
            if (response.result()?.status == 201 && response.result()?.bookingInternal != null) {
                return response.result()!!.bookingInternal!!
            } else {
                throw Exception(response.result()?.message)
            }
        }
        // Reached when the HTTP call fails or its body is missing.
        throw BoltException("Failed to book charger")
    }

    suspend fun stopCharging(
        bookingId: String,
        requestBody: RequestBody,
        apiToken: String,
        bearerToken: String
    ): BookingData {
        val response = revosBoltService.stopCharging(
            bookingId,
            requestBody,
            apiToken,
            bearerToken
        )
        if (response.isSuccess && response.result() != null) {
            if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                return response.result()!!.bookingInternal!!
            } else {
                throw Exception(response.result()?.message)
            }
        }
        throw BoltException("Failed to stop charging")
    }

    suspend fun cancelBooking(bookingId: String, apiToken: String, bearerToken: String): BookingData {
        val response = revosBoltService.cancelBooking(bookingId, apiToken, bearerToken)
        return when {
            response.isSuccess && response.result() != null -> {
                if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                    response.result()?.bookingInternal!!
                } else {
                    // Unlike the other calls, a wrong status or missing booking here gives fixed
                    // text rather than the server's message.
                    throw BoltException("Failed to cancel booking")
                }
            }
            else -> {
                // The error body is parsed once and reused
                val failure = response.errorResult()
                // Only a 409 error body passes its server message through; any other failure, or
                // an error body that cannot be parsed, gets the fixed text.
                if (failure != null && failure.status == 409) {
                    throw BoltException(failure.message)
                }
                throw BoltException("Booking data conflict")
            }
        }
    }

    suspend fun confirmPayment(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody?
    ): BookingData {
        // A null body picks the overload that sends none.
        val response = if (requestBody == null) {
            revosBoltService.confirmPayment(bookingId, apiToken, bearerToken)
        } else {
            revosBoltService.confirmPayment(bookingId, apiToken, bearerToken, requestBody)
        }

        if (response.isSuccess && response.result() != null) {
            if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                return response.result()!!.bookingInternal!!
            } else {
                throw Exception(response.result()?.message)
            }
        }
        throw BoltException("Failed to confirm payment")
    }

    suspend fun getUserBookings(apiToken: String, bearerToken: String): List<BookingData> {
        // Any failure, including one from the call itself, is reported the same way
        try {
            // The BoltException thrown below is also caught and rethrown with identical text.
            val response = revosBoltService.getUserBookings(apiToken, bearerToken)
            if (response.isSuccess && response.result() != null) {
                if (response.result()?.status == 200 && response.result()?.bookingInternals != null) {
                    return response.result()!!.bookingInternals!!
                }
            }
            throw BoltException("Failed to fetch bookings")
        } catch (e: Exception) {
            throw BoltException("Failed to fetch bookings")
        }
    }
}
