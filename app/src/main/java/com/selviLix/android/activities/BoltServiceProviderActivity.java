/*
 * Lets the user view and change the service provider that maintains one charger, whose uid comes
 * in the launching intent. onCreate closes the screen when the uid is missing. loadCharger then
 * fetches the charger, and ProviderChargerCallback fills in the current provider name. The submit
 * button sends the typed code through submitProviderCode, and ProviderUpdateCallback either opens
 * an error screen or shows success and reloads the charger. Both requests read the saved user
 * token and stop silently when none is stored. The dialog and message helpers wrap their work in
 * runOnUiThread, so the callbacks can call them directly.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selviLix.android.R;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class BoltServiceProviderActivity extends BoltBaseActivity {

    /**
     * Intent extra key under which callers pass the charger uid; onCreate finishes the activity
     * when the value is absent or empty.
     */
    public static final String UID_ARG_KEY = "uidArgKey";
    private EditText codeEditText;
    private ProgressDialog progressDialog;
    /**
     * Set once in onCreate, then reused by the update request and by the reload that follows a
     * successful update.
     */
    String chargerUid;
    /**
     * Package-visible so ProviderChargerCallback can write the provider line into it.
     */
    TextView providerTextView;

    private void initViews() {

        providerTextView = findViewById(R.id.bolt_service_provider_text_view);
        codeEditText = findViewById(R.id.bolt_service_provider_edit_text);

        findViewById(R.id.bolt_service_provider_back_button_image_view).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.bolt_service_provider_submit_button).setOnClickListener(v -> {

            // Trimming means a code made only of spaces counts as empty, so it opens the error
            // screen instead of sending a request.
            String providerCode = codeEditText.getText().toString().trim();

            if (providerCode.isEmpty()) {
                showErrorMessage(getString(R.string.service_provider_code_cannot_be_empty));
                return;
            }

            submitProviderCode(providerCode);
        });
    }

    /**
     * Sends {"companyCode": code} as a JSON body, with the saved token as a Bearer header. When no
     * token is saved it returns before any dialog appears, so the tap has no visible effect.
     */
    private void submitProviderCode(String code) {

        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = prefs.getString("user_token_key", null);

        if (userToken == null) {
            return;
        }

        showProgressDialog();
        String bearerToken = "Bearer " + userToken;

        JsonObject companyJson = new JsonObject();
        companyJson.addProperty("companyCode", code);
        String json = new Gson().toJson(companyJson);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

        showProgressDialog();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // chargerUid picks the charger being changed, and ProviderUpdateCallback receives the
        // reply.
        Call<ResponseBody> call = apiService.updateChargerProvider(chargerUid, BoltSDK.getInstance().getApiKey(), bearerToken, body);
        call.enqueue(new ProviderUpdateCallback(this));
    }

    /**
     * Clears the code field first, so a reload after a successful update leaves the field empty,
     * then fetches the charger by uid. An empty uid or a missing token stops before any dialog or
     * request.
     */
    final void loadCharger(String uid) {

        codeEditText.setText("");

        if (uid == null || uid.isEmpty()) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = prefs.getString("user_token_key", null);

        if (userToken == null) {
            return;
        }

        showProgressDialog();
        String bearerToken = "Bearer " + userToken;

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getChargerById(uid, BoltSDK.getInstance().getApiKey(), bearerToken);
        call.enqueue(new ProviderChargerCallback(this));
    }

    /**
     * Hides the dialog and opens the generic message screen with the message and a status of 2. It
     * then finishes this activity, so every error ends the screen.
     */
    final void showErrorMessage(String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();

                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", message);
                bundle.putInt("error_status", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Unlike showErrorMessage, this does not finish the activity. The screen stays beneath the
     * message screen and still receives the reloaded charger. It also passes a show time of 2000.
     */
    final void showSuccessMessage() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();

                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.success));
                bundle.putInt("error_status", 0);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void showProgressDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already showing is kept, so repeated calls never stack a second
                // dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                progressDialog = null;
                progressDialog = new ProgressDialog(BoltServiceProviderActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_wait));
                // Skips showing the dialog on an activity that is already finishing.
                if (!isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    final void hideProgressDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Clearing the field lets the next showProgressDialog build a fresh dialog.
                    progressDialog = null;
                }
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there is no uid to load, so the screen closes before any layout is set.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        String uid = getIntent().getExtras().getString(UID_ARG_KEY, null);
        chargerUid = uid;
        if (uid == null || uid.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.bolt_service_provider_activity);
        initialiseAnalytics(getApplicationContext());
        initViews();
        loadCharger(chargerUid);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a visible dialog before the activity is torn down.
        hideProgressDialog();
        super.onDestroy();
    }

}
