/*
 * Applies a confirmed booking result to the manager by storing its inner booking record and then
 * branching on its payment status. A completed payment clears the stored transaction id, tells
 * callbacks of success and opens the booking screen. A pending payment reports the payment-failed
 * string with the manager's payable amount.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.payment.PaymentStore

internal class ConfirmBookingHandler(
    private val confirmBookingObj: BookingData?,
    private val manager: BookingManager,
    private val boltUser: BoltUser
) {
    suspend fun runSuspend() {
        // A null booking does nothing and leaves the manager's stored booking unchanged.
        confirmBookingObj?.let { booking ->
            manager.bookingInternal = booking.booking
            // A status that is neither completed nor PAYMENT_PENDING notifies no one, but
            // bookingInternal has already been updated.
            when {
                manager.isPaymentCompleted(booking.booking.paymentStatus) -> {
                    // The stored payment id was this booking's: later bookings need their own.
                    PaymentStore.cashFreeResponseMap.remove("transactionId")
                    manager.callbacks.forEach { it.onBookingSuccessful() }
                    manager.openBookingScreen(
                        booking,
                        boltUser.apiToken,
                        boltUser.context
                    )
                }

                // The status is a string, so it is compared with the enum constant's name.
                booking.booking.paymentStatus == BookingInternal.STATUS.PAYMENT_PENDING.name -> {
                    manager.callbacks.forEach {
                        it.onPaymentPending(
                            boltUser.context.getString(R.string.payment_failed),
                            manager.payableAmount
                        )
                    }
                }
            }
        }
    }
}
