/*
 * Reports a successful booking to each registered callback, then has the manager open the booking
 * screen for this booking.
 */
package com.selviLix.android.managers

import android.app.Activity
import com.selviLix.android.BoltUser
import com.selviLix.android.data.BookingData

internal class BookingSuccessNotifier(
    private val manager: BookingManager,
    private val prepaidBookingObj: BookingData,
    private val boltUser: BoltUser,
    private val activity: Activity
) {
    suspend fun runSuspend() {
        manager.callbacks.forEach {
            it.onBookingSuccessful()
        }
        // This runs only after every callback has been told, and uses the user's API token and the
        // given activity.
        manager.openBookingScreen(prepaidBookingObj, boltUser.apiToken, activity)
    }
}
