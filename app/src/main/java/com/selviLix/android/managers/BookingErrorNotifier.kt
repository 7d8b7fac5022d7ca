/*
 * Tells each callback registered on the booking manager that booking failed, passing one fixed
 * English message.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

internal class BookingErrorNotifier(
    private val bookingManager: BookingManager
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        bookingManager.callbacks.forEach { callbacks ->
            callbacks.onError("Failed to book the charger")
        }
    }
}
