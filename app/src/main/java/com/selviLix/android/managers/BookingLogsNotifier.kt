/*
 * Hands a list of booking logs to each callback registered on a BookingManager, one callback after
 * another.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.BookingLog
import kotlinx.coroutines.CoroutineScope

/** Passes the booking logs to every `BookingManager` callback. */
internal class BookingLogsNotifier(
  private val `manager`: BookingManager,
  private val bookingLogs: ArrayList<BookingLog>,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    for (callback in this@BookingLogsNotifier.manager.callbacks) {
      // All callbacks share one list reference, so changes one callback makes are seen by later
      // ones.
      callback.onBookingLogsAvailable(this@BookingLogsNotifier.bookingLogs)
    }
  }
}
