/*
 * Handles the result of the edit request. A body that parses as a JSON object containing "data"
 * counts as success; any other body, a parse error or a transport failure shows the server error.
 */
package com.selviLix.android.activities;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class EditChargerCallback implements Callback<ResponseBody> {
    final BoltEditChargerDetailsActivity activity;

    EditChargerCallback(BoltEditChargerDetailsActivity activity) {
        this.activity = activity;
    }

    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        response.code();
        try {
            // Retrofit gives a null body for non-2xx responses, so those end in the catch block
            // and show the server error.
            String responseString = response.body().string();
            JsonObject jsonObject = new JsonParser().parse(responseString).getAsJsonObject();
            if (jsonObject.has("data")) {
                //Success
                activity.runOnUiThread(new EditChargerSuccessRunnable(this));
            } else {
                activity.showServerError();
                return;
            }
        } catch (Exception exception) {
            activity.showServerError();
        }
    }

    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showServerError();
    }
}
