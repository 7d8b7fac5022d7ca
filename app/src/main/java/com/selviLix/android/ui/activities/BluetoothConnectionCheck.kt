/*
 * Reports whether Bluetooth is ready for a command: adapter enabled, BLE not busy, and manager
 * connected.
 */
package com.selviLix.android.ui.activities

import kotlinx.coroutines.CoroutineScope

class BluetoothConnectionCheck (
    private val activity: ChargerControlActivity
) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // A null adapter or a null manager makes the result false.
        return activity.bluetoothAdapter?.isEnabled == true &&
                !activity.isBleBusy &&
                activity.bleManager?.isConnected == true
    }
}
