/*
 * Posted to the main thread when a scan sees the charger: it marks the device found, stops
 * scanning and, unless already connected or a disconnect was requested, connects with the sync
 * info's MAC and key.
 */
package com.selviLix.android.activities;

class ChargerConnectRunnable implements Runnable {
    final ChargerScanCallback callback;

    ChargerConnectRunnable(ChargerScanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        BoltChargerSyncInfoActivity.deviceFound = true;
        callback.activity.stopScan();
        if (callback.activity.bleManager != null && !callback.activity.bleManager.isConnected() && !BoltChargerSyncInfoActivity.disconnectRequested){
            callback.activity.bleManager.connectToDevice(callback.activity.syncInfo.getBleMac().toUpperCase(), callback.activity.syncInfo.getKey());
        }
    }
}
