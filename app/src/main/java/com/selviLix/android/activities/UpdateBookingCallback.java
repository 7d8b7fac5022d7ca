/*
 * Receives the reply to updateBookingStatus. A 200 response with a body is parsed by
 * UpdateBookingResponseRunnable on the UI thread. Any other code, an empty body or a transport
 * failure goes to showServerError, which also finishes the activity.
 */
package com.selviLix.android.activities;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UpdateBookingCallback implements Callback<ResponseBody> {

    final BoltBookChargerActivity activity;

    UpdateBookingCallback(BoltBookChargerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        if (response.code() == 200) {
            if (response.body() != null) {
                activity.runOnUiThread(new UpdateBookingResponseRunnable(this, response));
            } else {
                activity.showServerError();
            }
        } else {
            activity.showServerError();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showServerError();
    }
}
