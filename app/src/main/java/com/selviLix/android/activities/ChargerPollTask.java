/*
 * Runs on the Timer's own thread every second and only posts a PollUiRunnable, so all poll work
 * runs on the UI thread.
 */
package com.selviLix.android.activities;

import java.util.TimerTask;

class ChargerPollTask extends TimerTask {
    final BoltChargerControlActivity activity;

    ChargerPollTask(BoltChargerControlActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new PollUiRunnable(this));
    }
}
