/*
 * Calls fetchMyChargers on the activity reached through ChargerReadyRunnable and its callback;
 * this is the step between storing the charger and loading the owned-charger uids.
 */
package com.selviLix.android.activities;

class RefreshMyChargersRunnable implements Runnable {
    final ChargerReadyRunnable readyRunnable;

    RefreshMyChargersRunnable(ChargerReadyRunnable readyRunnable) {
        this.readyRunnable = readyRunnable;
    }

    @Override
    public void run() {
        readyRunnable.callback.activity.fetchMyChargers();
    }
}
