/*
 * Watches BLE scan results for the device whose address matches the MAC in the activity's
 * syncInfo, and posts a ConnectRunnable to the activity's main handler on each match. Batch
 * results and scan failures are ignored.
 */
package com.selviLix.android.activities;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import timber.log.Timber;

class UpdateScanCallback extends ScanCallback {

    final BoltChargerUpdateActivity activity;

    UpdateScanCallback(BoltChargerUpdateActivity activity) {

        this.activity = activity;
    }


    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        Timber.d("Device found : " + result.getDevice().getAddress());

        // Only the scanned address is trimmed, and both sides are upper-cased, so "aa:bb" matches
        // "AA:BB".
        if (result.getDevice().getAddress().trim().toUpperCase().equals(activity.syncInfo.getBleMac().toUpperCase())) {

            activity.mainHandler.post(new ConnectRunnable(this));
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {

    }

    @Override
    public void onScanFailed(int errorCode) {

    }
}
