/*
 * Scan listener for the sync screen. Each result whose trimmed address matches the expected
 * charger MAC, ignoring case, posts a ChargerConnectRunnable to the activity's main handler, so
 * the stop-and-connect work runs on the main thread.
 */
package com.selviLix.android.activities;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import timber.log.Timber;

class ChargerScanCallback extends ScanCallback {
    final BoltChargerSyncInfoActivity activity;

    ChargerScanCallback(BoltChargerSyncInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        Timber.d("Device found : "+result.getDevice().getAddress() );

        if (result.getDevice().getAddress().trim().toUpperCase().equals(activity.syncInfo.getBleMac().toUpperCase())){
            activity.mainHandler.post(new ChargerConnectRunnable(this));
        }
    }

    /**
     * Batch results and failures are ignored; after a failure scanInProgress stays set until the
     * scan timeout calls stopScan.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
    }

    @Override
    public void onScanFailed(int errorCode) {
    }
}
