/*
 * On each poll tick on the UI thread, refreshes the connection views and then reconnects if
 * needed, but only while the activity window has focus.
 */
package com.selviLix.android.activities;

class FocusCheckRunnable implements Runnable {

    final ConnectionPollTask task;

    FocusCheckRunnable(ConnectionPollTask task) {

        this.task = task;
    }

    @Override
    public void run() {

        if (!task.activity.hasWindowFocus()) {

            return;
        }

        task.activity.updateConnectionUi();

        task.activity.reconnectIfNeeded();
    }
}
