/*
 * Sends a refund request for a booking through the wallet repository, then switches to the main
 * dispatcher to notify callbacks: RefundCreatedNotifier on success, RefundErrorNotifier with the
 * exception on any failure.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateRefundLambda(
    private val `$boltUser`: BoltUser,
    private val `$bookingId`: String,
    private val `$amount`: Int,
    private val `$remarks`: String,
    private val `$userToken`: String
) {
    suspend fun runSuspend() {
        try {
            val model = WalletManager.repository.createRefundRequest(
                `$boltUser`.userId,
                `$bookingId`,
                `$amount`,
                `$remarks`,
                `$boltUser`.apiToken,
                `$userToken`
            )
            withContext(Dispatchers.Main) { RefundCreatedNotifier(model).runSuspend() }
        } catch (exc: Exception) {
            // Unlike the wallet paths, callbacks receive the raw exception message here rather
            // than a fixed server error string.
            withContext(Dispatchers.Main) { RefundErrorNotifier(exc).runSuspend() }
        }
    }
}
