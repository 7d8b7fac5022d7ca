/*
 * Receives the payment-account list reply for BoltPaymentAccountListActivity, keeps the accounts
 * that should be shown, and hands them to the screen on the UI thread through
 * PaymentAccountListUpdater. A reply without a "data" field, or any exception while reading it,
 * shows the server error instead.
 */
package com.selviLix.android.activities;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.PaymentAccount;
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

class PaymentAccountListCallback implements Callback<ResponseBody> {

    final BoltPaymentAccountListActivity activity;

    PaymentAccountListCallback(BoltPaymentAccountListActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Hidden first so the dialog goes away on every path, including the error paths below.
        activity.hideProgressDialog();
        try {
            // A null body throws here and lands in the catch, which shows the server error.
            String raw = response.body().string();
            JsonParser jsonParser = new JsonParser();
            JsonElement root = jsonParser.parse(raw);
            JsonObject rootObject = root.getAsJsonObject();
            if (rootObject.has("data")) {
                JsonArray objectArray = rootObject.getAsJsonArray("data");
                ArrayList<PaymentAccount> accounts = new ArrayList<PaymentAccount>();
                Gson gson = new Gson();
                for (JsonElement objectElement : objectArray) {
                    JsonObject accountJsonObject = objectElement.getAsJsonObject();
                    PaymentAccount paymentAccount = gson.fromJson(
                            accountJsonObject.toString(),
                            PaymentAccount.class
                    );
                    // Accounts marked DELETED are skipped; a null status throws instead, and the
                    // whole reply then ends in the server error.
                    if (paymentAccount.getStatus().equals("DELETED")) {
                        continue;
                    }
                    // Keeps only accounts whose stage equals the cf_stage string the request was
                    // sent with; for example, an account with a null stage or a different stage is
                    // left out.
                    if (paymentAccount.getStage() != null) {
                        if (paymentAccount.getStage().equals(activity.getString(R.string.cf_stage))) {
                            accounts.add(paymentAccount);
                        }
                    }
                }
                // An empty filtered list is still passed on, and it replaces the list currently
                // shown.
                activity.runOnUiThread(new PaymentAccountListUpdater(this, accounts));
            } else {
                activity.showServerError();
            }
        } catch (Exception e) {
            activity.showServerError();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // A network failure only hides the dialog; the screen keeps whatever list it showed before
        // and no error screen appears.
        activity.hideProgressDialog();
    }
}
