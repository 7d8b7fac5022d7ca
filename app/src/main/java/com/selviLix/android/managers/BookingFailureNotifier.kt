/*
 * Tells each registered callback, through onError, that booking the charger failed.
 */
package com.selviLix.android.managers

internal class BookingFailureNotifier(
    private val manager: BookingManager
) {
    suspend fun runSuspend() {
        manager.callbacks.forEach {
            it.onError("Failed to book the charger")
        }
    }
}
