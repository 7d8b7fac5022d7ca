package com.selviLix.android.ui.activities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs until cancelled when repeatPeriodMillis is positive; a zero or negative period means a
 * single activity.run() after the initial delay.
 */
internal suspend fun chargerPollingLoop(
    activity: ChargerControlActivity,
    initialDelayMillis: Long,
    repeatPeriodMillis: Long,
) {
    delay(initialDelayMillis)
    if (repeatPeriodMillis <= 0L) {
        activity.run()
        return
    }
    while (true) {
        var isValidBooking = withContext(Dispatchers.Main) { BookingObjectCheck(activity) }
        // Re-checks on the main thread with no pause until the booking check passes; nothing below
        // runs before that.
        while (!isValidBooking) {
            isValidBooking = withContext(Dispatchers.Main) { BookingObjectCheck(activity) }
        }
        val isConnected = withContext(Dispatchers.Main) { BluetoothConnectionCheck(activity) }
        if (isConnected) {
            activity.run()
            activity.refreshChargingStatus()
            if (activity.energyUpdateRequired) {
                activity.updateCurrentBookingEnergyConsumedIfRequired()
            }
            activity.updateChargingUi()
            activity.uploadPendingLogs()
        } else {
            // Not connected: reconnect if Bluetooth is on, otherwise ask the user to enable it.
            withContext(Dispatchers.Main) {
                val adapter = activity.bluetoothAdapter
                if (adapter != null) {
                    if (adapter.isEnabled) {
                        activity.startBluetoothConnection()
                    } else {
                        activity.promptEnableBluetooth()
                    }
                } else {
                    activity.promptEnableBluetooth()
                }
            }
        }
        // Both the connected and reconnect paths wait one full period before the next cycle.
        delay(repeatPeriodMillis)
    }
}
