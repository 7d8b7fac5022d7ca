/*
 * Handles the reply to one charging-log upload. Both outcomes are posted to the UI thread, and the
 * entry is kept so the success and failure runnables can log the booking id and data they belong
 * to.
 */
package com.selviLix.android.activities;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChargingLogUploadCallback implements Callback<ResponseBody> {
    final Map.Entry entry;
    final BoltChargerControlActivity activity;

    ChargingLogUploadCallback(BoltChargerControlActivity activity, Map.Entry entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        activity.runOnUiThread(new ChargingLogUploadSuccess (this, response));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.runOnUiThread(new ChargingLogUploadFailure(this));
    }
}
