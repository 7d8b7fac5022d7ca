/*
 * Retrofit callback for the status report that moves both outcomes onto the UI thread: a reply
 * with any HTTP code goes to StatusResponseRunnable, which checks the code, and a transport
 * failure goes to StatusFailureRunnable.
 */
package com.selviLix.android.activities;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class StatusUpdateCallback implements Callback<ResponseBody> {

    final BoltChargerUpdateActivity activity;

    StatusUpdateCallback(BoltChargerUpdateActivity activity) {

        this.activity = activity;
    }


    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

        activity.runOnUiThread(new StatusResponseRunnable(this, response));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {

        activity.runOnUiThread(new StatusFailureRunnable(this));
    }
}
