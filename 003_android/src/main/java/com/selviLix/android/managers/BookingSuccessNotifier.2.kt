package com.selviLix.android.managers

import android.app.Activity
import com.selviLix.android.BoltUser
import com.selviLix.android.data.BookingData
import kotlinx.coroutines.CoroutineScope

internal class BookingSuccessNotifier(
    private val bookingManager: BookingManager,
    private val postpaidBookingObj: BookingData,
    private val boltUser: BoltUser,
    private val activity: Activity
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        bookingManager.callbacks.forEach { callbacks ->
            callbacks.onBookingSuccessful()
        }
        // The screen opens only after every callback returns; a callback that throws stops it from
        // opening.
        bookingManager.openBookingScreen(postpaidBookingObj, boltUser.apiToken, activity)
    }
}
