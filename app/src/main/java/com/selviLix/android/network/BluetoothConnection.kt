/*
 * Turns on the default Bluetooth adapter when the device has one and it is disabled, printing any
 * exception instead of throwing it.
 */
package com.selviLix.android.network

import android.bluetooth.BluetoothAdapter

fun checkBluetoothStatus() {
    try {
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
                bluetoothAdapter.enable()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
