/*
 * Handles the status report reply on the UI thread: the dialog is closed first, then only HTTP 200
 * leads to the success screen, and any other code, such as 500, shows the server error screen.
 */
package com.selviLix.android.activities;

import com.selviLix.android.R;

import retrofit2.Response;

class StatusResponseRunnable implements Runnable {

    final StatusUpdateCallback callback;

    final Response response;

    StatusResponseRunnable(StatusUpdateCallback callback, Response response) {

        this.callback = callback;

        this.response = response;
    }

    @Override
    public void run() {

        callback.activity.hideProgressDialog();

        if (response.code() != 200) {

            callback.activity.showErrorScreen(callback.activity.getString(R.string.server_error));
        } else {

            callback.activity.onUpdateSuccess();
        }
    }
}
