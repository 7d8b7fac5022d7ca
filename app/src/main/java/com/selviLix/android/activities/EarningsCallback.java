package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Earning;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Parses the "data" array into the activity's earnings list and posts the rendering to the UI
 * thread.
 */
class EarningsCallback implements Callback<ResponseBody> {

    final BoltEarningsActivity activity;

    EarningsCallback(BoltEarningsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        activity.hideProgressDialog();
        activity.getApplicationContext().getPackageName();
        // Only a 200 with a body is parsed. A missing "data" key drops the response silently,
        // with the progress dialog already hidden; a parse error shows the server error.
        if(response.code() == 200 && response.body() != null) {
            try {
                String responseString = response.body().string();
                JsonParser jsonParser = new JsonParser();
                JsonObject object = jsonParser.parse(responseString).getAsJsonObject();
                if(object.has("data")) {
                    // Extract data array from JSON object
                    JsonArray jsonArray = object.getAsJsonArray("data");
                    for (JsonElement jsonElement:jsonArray) {
                        Earning earning = new Gson().fromJson(jsonElement.getAsJsonObject().toString(), Earning.class);
                        activity.earnings.add(earning);
                    }
                    // An empty array opens the no-bookings message, and the render is still
                    // posted, leaving a zero summary behind it.
                    if (activity.earnings.isEmpty())
                        activity.showNoBookingsError();

                    activity.runOnUiThread(new ShowEarningsTask(this));
                }
            } catch (Exception e) {
                //Error occurred , show error message
                activity.showServerError();
            }
        } else {
            //Error occurred , show error message
            activity.showServerError();
        }
    }

    /**
     * A network failure only hides the progress dialog. No message is shown.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.hideProgressDialog();
    }
}
