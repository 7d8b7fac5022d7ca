/*
 * Reports a pending payment to each callback by pairing the given amount with a fixed prompt
 * asking for a phone number and email.
 */
package com.selviLix.android.managers

internal class PaymentPendingNotifier(
    private val manager: BookingManager,
    private val pendingAmount: Int
) {
    suspend fun runSuspend() {
        manager.callbacks.forEach {
            it.onPaymentPending(
                "Please provide your phone number and email to initiate the payment",
                pendingAmount
            )
        }
    }
}
