package com.selviLix.android.repository

import com.selviLix.android.BoltUser
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.data.BookingData
import com.selviLix.android.exception.BoltException
import com.selviLix.android.exception.BoltInvalidCredentialsException
import okhttp3.RequestBody

/**
 * Wraps the charger and booking calls. Each call succeeds only when the HTTP call succeeds, the
 * body is present and the body's own status matches. Any other outcome is thrown as an exception.
 */
class BoltRepositoryV3 {
    private var boltService = RevosBoltServiceV3.create()
    private var walletService = RevosWalletService.create()

    internal suspend fun updateCharger(
        chargerId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): ChargersModel.ChargerData {
        val response =
            revosBoltService.updateCharger(chargerId, apiToken, bearerToken, requestBody)
        // The HTTP result and the status inside the body are checked separately, because a
        // successful HTTP call can still carry a failure status in its body.
        if (response.isSuccess && response.result() != null) {
            return if (response.result()?.status == 200 && response.result()?.charger != null) {
                response.result()?.charger!!
            } else {
                throw BoltException("Failed to update charger")
            }

        }
        throw BoltException("Failed to update charger")
    }

    internal suspend fun getMyChargers(
        apiToken: String,
        bearerToken: String
    ): List<ChargersModel.ChargerData> {
        val response =
            revosBoltService.getMyChargers(apiToken, bearerToken)
        if (response.isSuccess && response.result() != null) {
            return if (response.result()?.status == 200 && response.result()?.chargers != null) {
                response.result()?.chargers!!
            } else {
                throw BoltException("Failed to fetch chargers")
            }
        }
        throw BoltException("Failed to fetch chargers")
    }

    suspend fun ping(
        apiToken: String,
        bearerToken: String,
        bleName: String
    ): String {
        val response = revosBoltService.ping(bleName, apiToken, bearerToken)
        if (response.isSuccess && response.result() != null) {
            // Only the body status is checked here, so whatever pingResponse holds is returned as
            // it is.
            return if (response.result()?.status == 200) {
                response.result()!!.pingResponse
            } else {
                throw BoltException("Failed to ping charger")
            }
        }
        throw BoltException("Failed to ping charger")
    }

    suspend fun pingConnected(
        chargerId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ) {
        val response = revosBoltService.pingConnected(chargerId, apiToken, bearerToken, requestBody)
        if (response.isSuccess && response.result() != null) {
            // A failed HTTP call or an empty body returns without error. Only a body whose status
            // is not 200 is treated as invalid credentials.
            if (response.result()?.status != 200) {
                throw BoltInvalidCredentialsException("Invalid credentials")
            }
        }
    }

    suspend fun startCharging(
        bookingId: String,
        apiToken: String,
        bearerToken: String
    ): BookingData {
        val response = revosBoltService.startCharging(bookingId, apiToken, bearerToken)
        if (response.isSuccess && response.result() != null) {
            // A status other than 200 reports the server's own message rather than a fixed text.
            return if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                response.result()?.bookingInternal!!
            } else {
                throw BoltException(response.result()?.message!!)
            }

        }
        throw BoltException("Failed to start charging")
    }


    suspend fun prepaidBooking(
        boltUser: BoltUser,
        bearerToken: String,
        stage: String,
        chargerId: String,
        requestBody: RequestBody
    ): BookingData {
        val response =
            revosBoltService.prepaidBooking(chargerId, boltUser.apiToken, stage, bearerToken, requestBody)
        if (response.isSuccess && response.result() != null) {
            // A successful booking is reported as 201, not 200 as in the other calls.
            return if (response.result()?.status == 201 && response.result()?.bookingInternal != null) {
                response.result()?.bookingInternal!!
            } else {
                throw (Exception(response.result()?.message))
            }

        }
        throw BoltException("Failed to book charger")
    }

}
