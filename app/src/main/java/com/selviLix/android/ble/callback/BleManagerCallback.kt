package com.selviLix.android.ble.callback

import android.bluetooth.BluetoothDevice

/**
 * What BoltBleManager reports to the app: the link's progress and the outcome of the handshake.
 */
interface BleManagerCallback {
    fun onDeviceConnecting(device: BluetoothDevice?)
    fun onDeviceConnected(device: BluetoothDevice?)
    fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?)
    fun onAuthenticationSuccessful()
    fun onAuthenticationFailed()
}
