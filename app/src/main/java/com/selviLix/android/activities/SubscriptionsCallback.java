/*
 * Handles the reply to the active-subscriptions request from BoltSubscriptionsActivity. It hides
 * the dialog first, maps the body's "data" object to one Subscription and passes it to
 * showSubscriptions as a one-element list. A missing or empty "data" object leaves the list
 * untouched. Any exception, including one from a null body, opens the server error screen.
 */
package com.selviLix.android.activities;

import com.selviLix.android.data.Subscription;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SubscriptionsCallback implements Callback<ResponseBody> {

    final BoltSubscriptionsActivity activity;

    SubscriptionsCallback(BoltSubscriptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        activity.hideProgressDialog();

        try {
            String responseData = response.body().string();
            JsonObject dataObject = new JsonParser().parse(responseData).getAsJsonObject();

            if (dataObject.has("data")) {

                JsonObject dataObj = dataObject.getAsJsonObject("data");
                // An empty object such as {} counts as no subscription, so nothing new is shown.
                if (dataObj != null && dataObj.size() > 0) {

                    final ArrayList<Subscription> subs = new ArrayList<>();
                    // The reply holds a single object rather than an array, so the list never has
                    // more than one item.
                    Subscription sub = new Gson().fromJson(dataObj.toString(), Subscription.class);
                    subs.add(sub);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showSubscriptions(subs);
                        }
                    });
                }
            }

        } catch (Exception e) {
            activity.showServerError();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // A network failure only hides the dialog; unlike a parse failure, it opens no error
        // screen.
        activity.hideProgressDialog();
    }
}
