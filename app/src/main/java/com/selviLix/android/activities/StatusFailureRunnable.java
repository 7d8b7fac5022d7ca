/*
 * Runs on the UI thread when the status report fails to reach the server: it closes the progress
 * dialog and shows the server error screen.
 */
package com.selviLix.android.activities;

import com.selviLix.android.R;

class StatusFailureRunnable implements Runnable {

    final StatusUpdateCallback callback;

    StatusFailureRunnable(StatusUpdateCallback callback) {

        this.callback = callback;
    }

    @Override
    public void run() {

        callback.activity.hideProgressDialog();

        callback.activity.showErrorScreen(callback.activity.getString(R.string.server_error));
    }
}
