/*
 * Handles any HTTP reply to a charging-log upload on the UI thread: it hides the activity's
 * progress dialog and logs the result for the entry's booking id.
 */
package com.selviLix.android.activities;

import okhttp3.ResponseBody;

import retrofit2.Response;

import timber.log.Timber;

class ChargingLogUploadSuccess implements Runnable {
    final Response response;
    final ChargingLogUploadCallback callback;

    ChargingLogUploadSuccess (ChargingLogUploadCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }
    @Override
    public void run() {
        // The dialog is hidden for every reply, including non-200 ones.
        callback.activity.hideProgressDialog();
        if (response.code() != 200) {
            Timber.d("error(!=200) uploading for bookingId : " + callback.entry.getKey().toString() + ", data : " + callback.entry.getValue().toString());
        } else {
            Timber.d("success uploading for bookingId : " + callback.entry.getKey().toString() + ", data : " + callback.entry.getValue().toString());
            try {
                // The body can be read only once; a failed read is swallowed so the log line is
                // simply skipped.
                Timber.d("response body : " + ((ResponseBody) response.body()).string());
            } catch (Exception e) {

            }
        }
    }
}
