/*
 * Handles the reply to the charger lookup started by BoltBookingScanQrCodeFragment.fetchCharger. A
 * 200 reply whose JSON has a data object is parsed into a Charger, stored in the fragment's
 * charger field and handed to ChargerValidationRunnable on the UI thread. Every other outcome
 * shows a server error on the fragment.
 */
package com.selviLix.android.fragments;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Charger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChargerFetchCallback implements Callback<ResponseBody> {
    final BoltBookingScanQrCodeFragment fragment;

    ChargerFetchCallback(BoltBookingScanQrCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Drops the reply once the fragment is detached, since getString needs an attached
        // context.
        if (!fragment.isAdded()) return;
        if (response.code() != 200 || response.body() == null) {
            fragment.showErrorMessage(fragment.getString(R.string.server_error));
            return;
        }
        try {
            // Reading the body consumes it, so it is read once into a string.
            String rawResponse = response.body().string();
            JsonObject object = new JsonParser().parse(rawResponse).getAsJsonObject();
            if (!object.has("data")) {
                fragment.showErrorMessage(fragment.getString(R.string.server_error));
                return;
            }
            String data = object.get("data").getAsJsonObject().toString();
            // Only the data object is mapped to Charger. The field is set before validation
            // because both the runnable and the BLE event handler read it from the fragment.
            fragment.charger = new Gson().fromJson(data, Charger.class);
            if (fragment.getActivity() == null) return;
            fragment.getActivity().runOnUiThread(new ChargerValidationRunnable(this));
        } catch (Exception ex) {
            fragment.showErrorMessage(fragment.getString(R.string.server_error));
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Network failures show the same server error as bad replies.
        if (!fragment.isAdded()) return;
        fragment.showErrorMessage(fragment.getString(R.string.server_error));
    }
}
