/*
 * Turns the user's list of own chargers into a set of uids on the activity, then runs bindViews on
 * the UI thread. The dialog shown since loadCharger is dismissed first, whatever the reply. Any
 * exception while reading or parsing, and any transport failure, ends in showServerError.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Charger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class MyChargersCallback implements Callback<ResponseBody> {

    final BoltBookChargerActivity activity;

    MyChargersCallback(BoltBookChargerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        activity.hideProgressDialog();
        //collect the uids of the user's own chargers, then set up the UI
        try {
            String jsonResponseBody = (response.body()).string();
            JsonParser parser = new JsonParser();
            JsonElement jsonObjectElement = parser.parse(jsonResponseBody);
            JsonObject jsonObject = jsonObjectElement.getAsJsonObject();
            if (jsonObject.has("data")) {
                JsonArray dataArray = jsonObject.getAsJsonArray("data");
                // A new set replaces any earlier one; duplicate uids collapse, and only membership
                // is needed by bindViews and the fee methods.
                activity.ownedChargerUids = new HashSet<>();
                for (JsonElement dataElement : dataArray) {
                    JsonObject dataJsonObject = dataElement.getAsJsonObject();
                    Gson gson = new Gson();
                    Charger charger = gson.fromJson(dataJsonObject.toString(), Charger.class);
                    activity.ownedChargerUids.add(charger.getUID());
                }
                // Views are bound only after the set exists, because bindViews reads it straight
                // away.
                activity.runOnUiThread(new SetupViewsRunnable(this));
            }
        } catch (Exception e) {
            activity.showServerError();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showServerError();
    }
}
