/*
 * Started on the UI thread when the scanner finds the booked MAC. It stops the scan and connects
 * with the booking's key.
 */
package com.selviLix.android.activities;

import android.bluetooth.BluetoothGatt;

class ConnectDeviceRunnable implements Runnable {
    final ScanResultCallback callback;

    ConnectDeviceRunnable(ScanResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Set before anything else, so the attempt is recorded even when no connection is made.
        BoltChargerControlActivity.connectAttempted = true;
        callback.activity.stopScan();
        // Several matching scan results can queue this runnable; only one that finds the manager
        // disconnected, with no disconnect requested, starts a connection.
        if (callback.activity.bleManager != null && callback.activity.bleManager.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED && !BoltChargerControlActivity.disconnectRequested) {
            callback.activity.bleManager.connectToDevice(callback.activity.booking.getAsset().getBleMac().toUpperCase(), callback.activity.booking.getAsset().getKey());
        }
    }
}
