/*
 * Timer task that runs on the Timer thread and, on each tick, only posts a FocusCheckRunnable to
 * the activity's UI thread.
 */
package com.selviLix.android.activities;

import java.util.TimerTask;

class ConnectionPollTask extends TimerTask {

    final BoltChargerUpdateActivity activity;

    ConnectionPollTask(BoltChargerUpdateActivity activity) {

        this.activity = activity;
    }

    @Override
    public void run() {

        activity.runOnUiThread(new FocusCheckRunnable(this));
    }
}
