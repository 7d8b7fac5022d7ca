/*
 * Waits half a second, then passes the ended booking, mapped by the manager, to each registered
 * callback.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.BookingData
import kotlinx.coroutines.delay

internal class BookingEndNotifier(
    private val manager: BookingManager,
    private val booking: BookingData
) {
    suspend fun runSuspend() {
        delay(500)
        manager.callbacks.forEach {
            // The mapper is called again for each callback rather than once for all of them.
            it.onBookingEnded(manager.bookingNetworkMapper(booking))
        }
    }
}
