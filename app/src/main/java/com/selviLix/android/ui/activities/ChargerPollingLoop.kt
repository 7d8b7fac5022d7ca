/*
 * Runs a suspend polling loop for the charger screen. After an initial delay it either runs the
 * activity once or repeats forever. Each round waits for a booking check to pass, then checks the
 * Bluetooth connection. Booking and Bluetooth checks and UI updates switch to Dispatchers.Main,
 * while pinging and energy uploads run on the caller's dispatcher.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.network.checkBluetoothStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun chargerPollingLoop(
    activity: ChargerControlActivity,
    initialDelayMillis: Long,
    repeatPeriodMillis: Long,
) {
    delay(initialDelayMillis)
    // A period of 0 or less, such as 0L, means a single run with no repeats.
    if (repeatPeriodMillis <= 0L) {
        activity.run()
        return
    }
    while (true) {
        var isValidBooking = withContext(Dispatchers.Main) { BookingObjectCheck(activity)(this) }
        // Retries the booking check with no pause until it passes.
        while (!isValidBooking) {
            isValidBooking = withContext(Dispatchers.Main) { BookingObjectCheck(activity)(this) }
        }
        val isConnected = withContext(Dispatchers.Main) { BluetoothConnectionCheck(activity)(this) }
        if (isConnected) {
            activity.run()
            activity.checkAndPingCharger()
            if (activity.isChargerOn()) {
                activity.uploadCurrentEnergy()
            }
            withContext(Dispatchers.Main) { activity.updateRemainingTime() }
            activity.uploadPreviousEnergy()
        } else {
            // Not connected: reconnect if Bluetooth is on, otherwise ask the user to enable it.
            withContext(Dispatchers.Main) {
                val adapter = activity.bluetoothAdapter
                if (adapter != null) {
                    if (adapter.isEnabled) {
                        activity.connectToCharger()
                    } else {
                        checkBluetoothStatus()
                    }
                } else {
                    checkBluetoothStatus()
                }
            }
        }
        delay(repeatPeriodMillis)
    }
}
