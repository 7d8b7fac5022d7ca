/*
 * Marks the charger as found and stops the scan; unless a link already exists or the screen is
 * closing, it connects to the upper-cased MAC from syncInfo using syncInfo's key.
 */
package com.selviLix.android.activities;

class ConnectRunnable implements Runnable {

    final UpdateScanCallback callback;

    ConnectRunnable(UpdateScanCallback callback) {

        this.callback = callback;
    }

    @Override
    public void run() {

        BoltChargerUpdateActivity.deviceFound = true;

        callback.activity.stopScan();

        // Connect to the found charger unless the screen is being closed.
        if (callback.activity.bleManager != null && !callback.activity.bleManager.isConnected() && !BoltChargerUpdateActivity.isClosing) {

            callback.activity.bleManager.connectToDevice(callback.activity.syncInfo.getBleMac().toUpperCase(), callback.activity.syncInfo.getKey());
        }
    }
}
