/*
 * Logs the booking id and data of a charging-log upload that failed at the network level; nothing
 * is retried.
 */
package com.selviLix.android.activities;

import timber.log.Timber;

class ChargingLogUploadFailure implements Runnable {
    final ChargingLogUploadCallback callback;

    ChargingLogUploadFailure (ChargingLogUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Timber.d("error(onFailure) uploading for bookingId : " + callback.entry.getKey().toString() + ", data : " + callback.entry.getValue().toString());
    }
}
