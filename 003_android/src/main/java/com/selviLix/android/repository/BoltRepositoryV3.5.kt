package com.selviLix.android.repository

import com.selviLix.android.api.response.errorResult
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.exception.BoltException
import com.selviLix.android.exception.BoltInvalidCredentialsException

import okhttp3.RequestBody

class BoltRepositoryV3 {

    var revosBoltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()
    private var walletService: RevosWalletService = RevosWalletService.create()

    suspend fun updateBooking(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): BookingInternal {
        val response = revosBoltService.updateBooking(
            bookingId,
            apiToken,
            bearerToken,
            requestBody
        )

        if (!response.isSuccess || response.result == null ||
            response.result?.status != 200 || response.result?.bookingInternal == null
        )
            throw Exception("Failed to update booking")

        // The condition above has already rejected a null booking, so the !! here never throws.
        return response.result?.bookingInternal!!
    }

    suspend fun uploadChargingLog(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): Int {
        val response = revosBoltService.uploadChargingLog(
            bookingId,
            apiToken,
            bearerToken,
            requestBody
        )

        if (!response.isSuccess || response.result == null
            || response.result?.status != 200
        )
            throw Exception("Failed to update booking")

        // Any value returned here is always 200, since other statuses throw above.
        return response.result?.status!!
    }

    suspend fun endBooking(
        bookingId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): BookingData {
        with(revosBoltService.endBooking(bookingId, apiToken, bearerToken, requestBody)) {
            if (isSuccess && result != null) {
                if (result?.status == 200 && result?.bookingInternal != null)
                    return result?.bookingInternal!!
                // The call succeeded but the status is not 200 or no booking came back. This
                // throws a plain Exception rather than BoltException.
                throw Exception("Failed to end current booking")
            }

            // A non-2xx response whose error body has status 409 surfaces the server's message.
            // Every other failure falls through to the generic conflict message below.
            errorResult?.let {
                if (it.status == 409)
                    throw BoltException(it.message)
            }
            throw BoltException("Booking data conflict")
        }
    }

    internal suspend fun registerCharger(
        apiToken: String,
        stage: String,
        bearerToken: String,
        requestBody: RequestBody
    ): ChargersModel.ChargerData {
        val response = revosBoltService.registerCharger(
            apiToken, stage, bearerToken,
            requestBody
        )
        if (!response.isSuccess || response.result == null)
            throw Exception("Failed to register charger")

        // Registration expects 201, not 200. Any other status throws with the server's message,
        // which may be null.
        if (response.result?.status == 201 && response.result?.charger != null)
            return response.result?.charger!!

        throw Exception(response.result?.message)
    }

    suspend fun downloadOtaFileBuffer(
        chargerId: String,
        version: String,
        apiToken: String,
        bearerToken: String
    ): String {
        val response = revosBoltService.downloadOtaFileBuffer(
            version,
            apiToken,
            bearerToken
        )
        if (!response.isSuccess || response.result == null)
            throw BoltException("Failed to update OTA")

        // Any status other than 200 is treated as rejected credentials
        when (response.result?.status) {
            200 -> if (response.result?.otaFile != null) {
                return response.result?.otaFile!!
            }
            else -> throw BoltInvalidCredentialsException("Invalid credentials")
        }

        // Reached only when the status is 200 but otaFile is null.
        throw BoltException("Failed to update OTA")
    }

    suspend fun updateDeviceOtaStatus(
        chargerId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ) {
        val response = revosBoltService.updateDeviceOtaStatus(
            chargerId,
            apiToken,
            bearerToken,
            requestBody
        )
        // A failed call or a missing body returns without error. Only a parsed response whose
        // status is not 200 throws here.
        if (!response.isSuccess || response.result == null)
            return

        if (response.result?.status != 200) {
            throw BoltException("Failed to update OTA status")
        }
    }

}
