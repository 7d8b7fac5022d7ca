package com.selviLix.android.repository

import com.selviLix.android.BoltUser
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.AddMoneyToWalletModel
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.CreateWalletModel
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.EarningInternal
import com.selviLix.android.exception.BoltException
import okhttp3.RequestBody

class BoltRepositoryV3 {
    /**
     * Both services are vars, so another instance can be assigned after construction.
     */
    var revosBoltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()
    var revosWalletService: RevosWalletService = RevosWalletService.create()

    suspend fun syncBookingData(
        chargerId: String,
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): ChargersModel.ChargerData? {
        revosBoltService.syncBookingData(chargerId, apiToken, bearerToken, requestBody).run {
            // HTTP success alone is not enough: the body must also report status 200 and include a
            // charger, otherwise the call throws.
            if (isSuccess && result() != null && result()?.status == 200 && result()?.charger != null) {
                return result()?.charger
            } else {
                throw BoltException("Failed to sync booking data")
            }
        }
    }

    // Only an explicit "charger not found" reply counts as unregistered; any other outcome is treated as registered.
    internal suspend fun checkIfChargerRegistered(
        boltUser: BoltUser,
        bearerToken: String,
        chargerId: String
    ): Boolean {
        val apiToken = boltUser.apiToken
        val res =
            revosBoltService.getChargerById(chargerId, apiToken, bearerToken)
        if (res.isSuccess && res.result() != null) {
            val charger = res.result()
            if (charger?.status == 200) {
                val message = res.result()?.message
                return message != "charger not found"
            }
        }
        return true
    }

    suspend fun getEarnings(
        apiToken: String,
        bearerToken: String,
        chargerId: String?
    ): List<EarningInternal> {
        val response = revosBoltService.getEarnings(apiToken, bearerToken, chargerId)
        if (response.isSuccess && response.result() != null && response.result()?.status == 200) {
            // A 200 reply with no earnings list yields an empty list rather than an error; only
            // transport or status failures throw.
            return response.result()?.earningInternals ?: emptyList()
        }
        throw Exception("Failed to fetch earnings")
    }

    internal suspend fun initPayment(
        appToken: String,
        bearerToken: String,
        bookingId: String,
        requestBody: RequestBody
    ): BookingData {
        // The booking id comes first in the service call, unlike this method's parameter order.
        val response = revosBoltService.initPayment(bookingId, appToken, bearerToken, requestBody)
        if (response.isSuccess && response.result() != null) {
            if (response.result()?.status == 200 && response.result()?.bookingInternal != null) {
                return response.result()?.bookingInternal!!
            }
            // A reachable server's own message becomes the exception text, which is null when the
            // reply carries none.
            throw Exception(response.result()?.message)
        } else {
            throw Exception("Failed to initialise payment")
        }
    }

    suspend fun createWallet(
        customerId: String,
        appToken: String,
        bearerToken: String
    ): CreateWalletModel.Details {
        val response = revosWalletService.createWallet(customerId, appToken, bearerToken)
        if (response.isSuccess && response.result() != null) {
            // Wallet creation succeeds only on a body status of 201, not the 200 used by the
            // booking calls; a 201 without details is still a failure.
            if (response.result()?.status == 201 && response.result()?.details != null) {
                return response.result()?.details!!
            }
            throw Exception(response.result()?.message)
        } else {
            throw Exception("Failed to create wallet")
        }
    }

    suspend fun addMoneyToWallet(
        customerId: String,
        customerEmail: String,
        customerPhone: String,
        customerName: String,
        amount: Int,
        appToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): AddMoneyToWalletModel {
        val response = revosWalletService.addMoneyToWallet(
            customerId,
            customerEmail,
            customerPhone,
            customerName,
            amount,
            appToken,
            bearerToken,
            requestBody
        )
        if (response.isSuccess && response.result() != null) {
            // Only the body status is checked here, so the whole model is returned even if its
            // inner fields are null.
            if (response.result()?.status == 201) {
                return response.result()!!
            }
            throw Exception(response.result()?.message)
        } else {
            throw Exception("Failed to add money to wallet")
        }
    }
}
