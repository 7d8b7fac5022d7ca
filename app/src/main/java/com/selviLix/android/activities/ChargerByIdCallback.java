/*
 * Handles the charger lookup started by loadCharger, parsing the data object into a Charger. Only
 * a charger whose status is AVAILABLE continues, through ChargerReadyRunnable on the UI thread, to
 * the owned-charger fetch and view binding. Any other status shows the unavailable message and
 * finishes the activity. Non-200 codes, an empty body, transport failures and parse exceptions all
 * go to showServerError.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Charger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChargerByIdCallback implements Callback<ResponseBody> {
    final BoltBookChargerActivity activity;
    ChargerByIdCallback(BoltBookChargerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call,
                           Response<ResponseBody> response) {
        if (response.code() == 200) {
            if (response.body() != null) {
                try {
                    String jsonResponseBody = (response.body()).string();
                    JsonParser parser = new JsonParser();
                    JsonElement jsonObjectElement = parser.parse(jsonResponseBody);
                    JsonObject jsonObject = jsonObjectElement.getAsJsonObject();
                    if (jsonObject.has("data")) {
                        JsonElement dataElement = jsonObject.get("data");
                        JsonObject dataJsonObject = dataElement.getAsJsonObject();
                        Gson gson = new Gson();
                        Charger charger = gson.fromJson(dataJsonObject.toString(), Charger.class);
                        if (charger.getStatus().equals("AVAILABLE")) {
                            // The charger is stored, and the next request chained, from the UI
                            // thread, where bindViews later reads it.
                            activity.runOnUiThread(new ChargerReadyRunnable(this, charger));
                        } else {
                            activity.showChargerUnavailable();
                            activity.finish();
                        }
                    }
                } catch (Exception e) {
                    activity.showServerError();
                }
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
