/*
 * Handles the charger-list response. It hides the progress dialog, reads the body as a JSON
 * object, converts each entry of its "data" array into a Charger with Gson, and passes the list to
 * ChargerListDelivery on the UI thread.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Charger;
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

class ChargerListCallback implements Callback<ResponseBody> {

    final BoltMyChargerActivity activity;

    ChargerListCallback(BoltMyChargerActivity cls){
        this.activity = cls;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        activity.hideProgressDialog();

        try {
            // Access the response body
            String stringRes = response.body().string();
            JsonParser parser = new JsonParser();
            JsonElement json = parser.parse(stringRes);
            JsonObject jsonObject = json.getAsJsonObject();

            // A response without "data" ends silently once the dialog is hidden, while an empty
            // array still delivers an empty list.
            if(jsonObject.has("data")) {

                JsonArray jsonArray = jsonObject.getAsJsonArray("data");

                ArrayList<Charger> chargers = new ArrayList<>();

                for (JsonElement element : jsonArray) {

                    String jsonString = element.getAsJsonObject().toString();

                    Gson gson = new Gson();
                    Charger charger = gson.fromJson(jsonString, Charger.class);
                    chargers.add(charger);

                }

                activity.runOnUiThread(new ChargerListDelivery(this, chargers));
            }

        } catch (Exception e) {
            // Any exception while reading or parsing, such as a missing body or a non-object
            // entry, leads to the error screen.
            activity.showServerError();
        }
    }

    /**
     * A network failure only hides the dialog and leaves the screen as it was.
     */
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.hideProgressDialog();
    }
}
