/*
 * Handles the server reply to a charger lookup for one scanned UID and moves the scanner screen to
 * its next step. A 200 reply with a body is parsed, and a "data" object that reads as a Charger
 * means the UID is already taken. Any other status, a missing body, or a network failure shows the
 * server error instead.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Charger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChargerLookupCallback implements Callback<ResponseBody> {

    final BoltScanQrCodeToRegisterChargerActivity activity;
    final String chargerUid;

    ChargerLookupCallback(BoltScanQrCodeToRegisterChargerActivity activity, String chargerUid) {
        this.activity = activity;
        this.chargerUid = chargerUid;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.code() == 200 && response.body() != null) {
            try {
                String json = response.body().string();
                JsonParser jsonParser = new JsonParser();
                // A body that is malformed or is not a JSON object throws here and goes to the
                // catch.
                JsonObject rootObject = jsonParser.parse(json).getAsJsonObject();
                if (rootObject.has("data")) {
                    JsonObject chargerJSON = rootObject.get("data").getAsJsonObject();
                    Gson gson = new Gson();
                    // To reach the next line, the data object must parse as a Charger; a throw
                    // here goes to the catch instead.
                    Charger charger = gson.fromJson(
                            chargerJSON.toString(),
                            Charger.class
                    );
                    // Opens the exists message and closes the scanner screen.
                    this.activity.showChargerExistsError();
                }
            } catch (Exception e) {
                // Any failure to read a charger from the response leads on to registering the scanned UID
                this.activity.runOnUiThread(new ChargerFoundRunnable(ChargerLookupCallback.this));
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
