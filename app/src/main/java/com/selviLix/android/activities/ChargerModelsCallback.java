/*
 * Turns the charger model response into Product objects and hands them to the activity. On HTTP
 * 200 each element of the "data" array is mapped with Gson into the activity's products list, and
 * view setup is then posted to the UI thread; a missing "data" field, a parse exception, another
 * status or a failure shows the server error.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Product;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback receiving charger models from BOLT server
 */
class ChargerModelsCallback implements Callback<ResponseBody> {

    final BoltBuyChargerActivity activity;

    ChargerModelsCallback(BoltBuyChargerActivity activity){
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.code() == 200) {
            try {
                // Hidden first so that both the success path and the error paths leave no dialog
                // open.
                activity.hideProgressDialog();
                String rawJson = response.body().string();
                JsonObject jObject = new JsonParser().parse(rawJson).getAsJsonObject();
                if (jObject.has("data")) {
                    JsonArray listings = jObject.get("data").getAsJsonArray();
                    // A new list replaces any earlier one before the items are added.
                    activity.products = new ArrayList<>();
                    for (JsonElement listing : listings) {
                        JsonObject listingData = listing.getAsJsonObject();
                        Gson gson = new Gson();
                        Product product = gson.fromJson(listingData.toString(), Product.class);
                        activity.products.add(product);
                    }
                    // Posted only after the list is complete, because setupViews reads its first
                    // entry.
                    activity.runOnUiThread(new ViewSetupRunnable(this));
                } else {
                    activity.showServerError();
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
        activity.showServerError();
    }
}
