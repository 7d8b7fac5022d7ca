/*
 * Passes a fixed charger-access error message to the manager's listener notification method.
 */
package com.selviLix.android.managers

internal class ChargerAccessErrorNotifier(
    private val manager: BookingManager
) {
    suspend fun runSuspend() {
        manager.notifyListenersForErrorMessage("Unable to access charger")
    }
}
