/*
 * Handles the reply to the provider code update sent by
 * BoltServiceProviderActivity.submitProviderCode. A 400 shows the invalid-code message. A 200 with
 * a body shows success and reloads the charger so the new provider appears. Any other reply, or a
 * network failure, shows the server error.
 */
package com.selviLix.android.activities;

import com.selviLix.android.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ProviderUpdateCallback implements Callback<ResponseBody> {

    final BoltServiceProviderActivity activity;

    ProviderUpdateCallback(BoltServiceProviderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

        // Checked first so that a rejected code gets its own message instead of the generic server
        // error.
        if (response.code() == 400) {
            activity.showErrorMessage(activity.getString(R.string.invalid_service_provider_code));
            return;
        }

        if (response.code() == 200 && response.body() != null) {
            activity.showSuccessMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reload clears the code field and fetches the charger again on the
                    // activity, which stays open beneath the success screen.
                    activity.loadCharger(activity.chargerUid);
                }
            });
            return;
        }

        activity.showErrorMessage(activity.getString(R.string.server_error));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showErrorMessage(activity.getString(R.string.server_error));
    }
}
