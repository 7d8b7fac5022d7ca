/*
 * Timer task whose run, on the timer's background thread, only hands a SyncStatusPollRunnable to
 * the activity's UI thread.
 */
package com.selviLix.android.activities;

import java.util.TimerTask;

class SyncStatusPollTask extends TimerTask {
    final BoltChargerSyncInfoActivity activity;


    SyncStatusPollTask(BoltChargerSyncInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new SyncStatusPollRunnable(this));
    }
}
