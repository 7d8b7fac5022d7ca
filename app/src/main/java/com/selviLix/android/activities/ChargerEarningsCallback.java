/*
 * Handles the earnings request: a 200 reply with a body is parsed as a JSON object whose "data"
 * array holds Earning objects decoded by Gson. The decoded earnings are appended to the activity's
 * allEarnings, and showEarnings is posted to the UI thread. A non-200 reply or any exception while
 * reading or parsing shows the server error screen, while a network failure only closes the
 * progress dialog.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Earning;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChargerEarningsCallback implements Callback<ResponseBody> {

    /**
     * Used both for UI calls and as the owner of the shared allEarnings list.
     */
    final BoltMyChargerAnalytics activity;

    ChargerEarningsCallback(final BoltMyChargerAnalytics activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

        // The dialog is closed first, so every branch below leaves it hidden.
        activity.hideProgressDialog();
        activity.getApplicationContext().getPackageName();

        if (response.code() == 200 && response.body() != null) {
            try {
                String jsonString = response.body().string();
                JsonObject bookmarkObj = new JsonParser().parse(jsonString).getAsJsonObject();

                // A reply without "data" ends here, and no message is shown.
                if (bookmarkObj.has("data")) {

                    List<Earning> parsed = new ArrayList<>();
                    for (JsonElement obj : bookmarkObj.getAsJsonArray("data")) {

                        Earning earning = new Gson().fromJson(obj.getAsJsonObject().toString(), Earning.class);
                        parsed.add(earning);
                    }
                    // The results are appended, not replaced, so old results are cleared before a
                    // new request.
                    activity.allEarnings.addAll(parsed);
                    // Even when the list is empty the display runnable is still posted, so
                    // showEarnings resets the totals to zero.
                    if (activity.allEarnings.isEmpty()) {
                        activity.showNoBookingsMessage();
                    }
                    activity.runOnUiThread(new EarningsDisplayRunnable(ChargerEarningsCallback.this));

                }
            } catch (Exception e) {
                activity.showServerError();
            }

        } else {
            activity.showServerError();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // A failed call shows no message and leaves the earlier results on screen.
        activity.hideProgressDialog();
    }
}
