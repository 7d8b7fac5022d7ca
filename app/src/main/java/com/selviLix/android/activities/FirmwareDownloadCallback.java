/*
 * Retrofit callback for the firmware download: only HTTP 200 with a body goes on, and
 * FirmwareResponseHandler parses it on the UI thread; any other reply, such as a 404 or a 204
 * without a body, and any transport failure show the server error screen.
 */
package com.selviLix.android.activities;

import com.selviLix.android.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FirmwareDownloadCallback implements Callback<ResponseBody> {

    final BoltChargerUpdateActivity activity;

    FirmwareDownloadCallback(BoltChargerUpdateActivity activity) {

        this.activity = activity;
    }


    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

        if (response.code() == 200 && response.body() != null) {

            activity.runOnUiThread(new FirmwareResponseHandler(this, response));
        } else {

            activity.showErrorScreen(activity.getString(R.string.server_error));
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {

        activity.showErrorScreen(activity.getString(R.string.server_error));
    }
}
