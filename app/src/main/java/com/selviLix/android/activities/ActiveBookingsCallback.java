/*
 * Handles the reply to the user-bookings request sent by
 * BoltChargerControlActivity.fetchActiveBookings. A 200 reply with a body is parsed by
 * ActiveBookingsParser on the UI thread. forceFinish decides whether a network failure closes the
 * activity.
 */
package com.selviLix.android.activities;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ActiveBookingsCallback implements Callback<ResponseBody> {
    final BoltChargerControlActivity activity;
    final boolean forceFinish;

    ActiveBookingsCallback(BoltChargerControlActivity activity, boolean forceFinish) {
        this.activity = activity;
        this.forceFinish = forceFinish;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Any other status, or a missing body, only hides the progress dialog; the activity is not
        // finished here even when forceFinish is true.
        if (response.code() != 200 || response.body() == null) {
            activity.hideProgressDialog();
            return;
        }
        activity.runOnUiThread(new ActiveBookingsParser(this, response));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (forceFinish) {
            activity.hideProgressDialog();
            activity.finish();
        }
    }
}
