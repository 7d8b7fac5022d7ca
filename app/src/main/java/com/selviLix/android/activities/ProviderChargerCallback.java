/*
 * Handles the reply to the charger lookup made by BoltServiceProviderActivity.loadCharger. For a
 * 200 reply with a body, the "data" object is parsed into a Charger, and the provider line is
 * filled in or hidden on the UI thread. Any other status, a missing "data" key, a parse error or a
 * network failure opens the activity's error screen, which also finishes the activity.
 */
package com.selviLix.android.activities;

import android.text.Html;
import android.view.View;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Charger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ProviderChargerCallback implements Callback<ResponseBody> {

    /**
     * Held to reach the text view, the dialog and the error screen of the activity that sent the
     * request.
     */
    final BoltServiceProviderActivity activity;

    ProviderChargerCallback(BoltServiceProviderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

        if (response.code() == 200 && response.body() != null) {

            try {
                String responseData = response.body().string();
                // A body that is not a JSON object throws here and is handled in the catch.
                JsonObject dataObject = new JsonParser().parse(responseData).getAsJsonObject();

                if (dataObject.has("data")) {
                    JsonObject chargerObj = dataObject.get("data").getAsJsonObject();

                    String jsonCharger = chargerObj.toString();
                    // Serializes only the inner data object back to text so that Gson can map it
                    // onto Charger.
                    Charger charger = new Gson().fromJson(jsonCharger, Charger.class);

                    // Hidden before rendering; hideProgressDialog posts its work to the UI thread
                    // itself.
                    activity.hideProgressDialog();
                    // Render to screen
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String maintainedBy = activity.getString(R.string.charger_maintained_by);

                            // When the charger has a company name, the card shows the "maintained
                            // by" text in one color followed by the name in another. When there is
                            // no name, the card is hidden.
                            if (charger.getCompany() != null && charger.getCompany().getName() != null) {
                                String providerString = "<font color=#000000>" + maintainedBy + " </font> <font color=#6cd387>"
                                        + charger.getCompany().getName() + "</font>";
                                // Html.fromHtml turns the font tags into colored spans.
                                activity.providerTextView.setText(Html.fromHtml(providerString));
                                activity.findViewById(R.id.bolt_service_provider_message_card_view).setVisibility(View.VISIBLE);
                            } else {
                                activity.findViewById(R.id.bolt_service_provider_message_card_view).setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    activity.showErrorMessage(activity.getString(R.string.server_error));
                }

            } catch (Exception e) {
                activity.showErrorMessage(activity.getString(R.string.server_error));
            }

            // Returning here leaves the error call below to handle only non-200 or bodiless
            // replies.
            return;
        }

        activity.showErrorMessage(activity.getString(R.string.server_error));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showErrorMessage(activity.getString(R.string.server_error));
    }
}
