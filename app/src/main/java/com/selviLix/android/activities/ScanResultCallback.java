/*
 * Receives BLE scan results and, for a device whose address matches the booked MAC, posts a
 * ConnectDeviceRunnable to the activity's UI handler.
 */
package com.selviLix.android.activities;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import timber.log.Timber;

class ScanResultCallback extends ScanCallback {
    final BoltChargerControlActivity activity;

    ScanResultCallback(BoltChargerControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        Timber.d("Device found : " + result.getDevice().getAddress());
        // Address matching ignores case, and surrounding spaces on the scanned side; every
        // matching result posts its own connect attempt.
        if (result.getDevice().getAddress().trim().toUpperCase().equals(activity.booking.getAsset().getBleMac().toUpperCase())) {
            activity.uiHandler.post(new ConnectDeviceRunnable(this));
        }
    }

    /**
     * Batch results and scan failures do nothing; the 30 s timeout or a later poll tick handles a
     * scan that finds nothing.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
    }

    @Override
    public void onScanFailed(int errorCode) {
    }
}
