/*
 * Receives the past orders result: any HTTP reply, success or error, goes to a ResponseHandler
 * posted to the UI thread, while transport failures go straight to the activity's server error
 * screen.
 */
package com.selviLix.android.activities;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PastOrdersCallback implements Callback<ResponseBody> {
    final BoltPastOrdersActivity activity;
    PastOrdersCallback(BoltPastOrdersActivity activity){
        this.activity=activity;
    }
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        ((AppCompatActivity)activity).runOnUiThread(new ResponseHandler(this,response));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showServerError();
    }
}
