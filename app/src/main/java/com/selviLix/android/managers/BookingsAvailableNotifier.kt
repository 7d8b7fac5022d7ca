/*
 * Hands one list of completed bookings to each callback registered on the booking manager, in list
 * order.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.Booking
import kotlinx.coroutines.CoroutineScope

internal class BookingsAvailableNotifier(
    private val bookingManager: BookingManager,
    private val completedBookings: ArrayList<Booking>
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // All callbacks receive the same list object, not separate copies.
        bookingManager.callbacks.forEach { callbacks ->
            callbacks.onBookingsAvailable(completedBookings)
        }
    }
}
