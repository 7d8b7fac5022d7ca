/*
 * Delivers a list of active bookings to each callback registered on a BookingManager, in the order
 * the callbacks collection yields them.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.Booking
import kotlinx.coroutines.CoroutineScope

/** Passes the active bookings to every `BookingManager` callback. */
internal class ActiveBookingNotifier(
  private val `manager`: BookingManager,
  private val activeBookings: ArrayList<Booking>,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    for (callback in this@ActiveBookingNotifier.manager.callbacks) {
      // Each callback receives the same list reference, not a copy.
      callback.onActiveBooking(this@ActiveBookingNotifier.activeBookings)
    }
  }
}
