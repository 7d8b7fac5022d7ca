/*
 * Scans a charger QR code, fetches the charger's sync info from the server and passes it to
 * BoltChargerUpdateActivity, refusing chargers reported as in use. onResume starts the scanner
 * behind a camera permission request made at most once per instance, and onPause stops the camera.
 * handleResult accepts 11- or 13-character codes containing "BOLT_"; for any other code it shows
 * an invalid-code screen and rescans. fetchSyncInfo shows a blocking progress dialog and enqueues
 * the request, and UpdateInfoCallback parses the reply and ends this activity by opening the
 * update screen or an error screen. The progressDialog field is read and written only inside
 * runnables passed to runOnUiThread.
 */
package com.selviLix.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selviLix.android.R;
import com.selviLix.android.data.SyncInfoObject;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class BoltScanToUpdateActivity extends BoltBaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * One of the two accepted code lengths, since handleResult also accepts 13: "BOLT_123456" (11)
     * and "BOLT_12345678" (13) pass, while "BOLT_1234567" (12) does not.
     */
    private final int barcodeLength = 11;
    private ZXingScannerView scannerView;
    private String[] permissions = new String[]{Manifest.permission.CAMERA};
    private int permissionRequestCode = 300;
    /**
     * Set before the first request is sent, so the permission dialog is shown at most once per
     * activity instance whatever the answer; after a denial the scanner stays off.
     */
    private boolean permissionRequested;
    private boolean flashOn;
    private ProgressDialog progressDialog;
    /**
     * Compared by equals with the fetched object's status; a match blocks the update.
     */
    private final String inUseStatus = "INUSE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_scan_to_update_activity);

        initialiseAnalytics(getApplicationContext());

        scannerView = findViewById(R.id.bolt_scan_to_update_scanner_view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the foreground, including after the permission dialog closes, runs
        // startScanner again; once the permission is granted this restarts the camera.
        startScanner();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with startScanner in onResume, so the camera is held only while the activity is in
        // the foreground.
        scannerView.stopCamera();
    }

    /**
     * Runs on the UI thread. Without camera permission it requests it once and returns; the camera
     * starts on a later call once the permission has been granted.
     */
    private void startScanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    if (!permissionRequested) {
                        // Marked before the call, so a second startScanner that runs while the
                        // dialog is still open does not request again.
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(BoltScanToUpdateActivity.this, permissions, permissionRequestCode);
                    }
                    return;
                }

                // Draws the flash icon and rebinds its click listener from the scanner's flash
                // state before the camera is started.
                toggleFlashButton();
                scannerView.setResultHandler(BoltScanToUpdateActivity.this); // Register ourselves as a handler for scan results.
                scannerView.startCamera(); // Start camera.
            }
        });
    }

    private void setFlash(boolean flashOn) {
        this.scannerView.setFlash(flashOn);
    }

    private void toggleFlashButton() {
        // The click listener reads this cached value: a press sets the opposite flash state, then
        // calls this method again to redraw the icon from the scanner.
        flashOn = scannerView.getFlash();
        int image = R.drawable.turn_flash_on_background;
        // The icon names the next action, so a lit flash shows the turn-off background.
        if (flashOn) {
            image = R.drawable.turn_flash_off_background;
        }
        findViewById(R.id.bolt_scan_to_update_toggle_flash_image_view).setBackground(ContextCompat.getDrawable(getApplicationContext(), image));
        findViewById(R.id.bolt_scan_to_update_toggle_flash_image_view).setOnClickListener(view -> {
            setFlash(!flashOn);
            toggleFlashButton();
        });
    }

    @Override
    public void handleResult(Result rawResult) {

        Timber.v(rawResult.getText(), new Object[0]); // Prints scan results
        Timber.v(rawResult.getBarcodeFormat().toString(), new Object[0]);

        String scannedData = rawResult.getText();
        // Rejected when the length is neither 11 nor 13, or when "BOLT_" appears nowhere in the
        // text; after the error screen, startScanner registers this handler again and restarts the
        // camera.
        if ((scannedData.length() != barcodeLength && scannedData.length() != 13) || !scannedData.contains("BOLT_")) {
            //Invalid QR code: show an error and restart the scanner
            showInvalidQrError();
            startScanner();
            return;
        }

        Toast.makeText(this, getString(R.string.data_read_successfully), Toast.LENGTH_LONG).show();

        //Fetch the SyncInfo Data
        fetchSyncInfo(scannedData);
    }

    private void fetchSyncInfo(String chargerQRCode) {
        // Returns without a dialog or message on an empty code or a missing token, so nothing
        // further happens for that scan.
        if (chargerQRCode == null || chargerQRCode.isEmpty()) {
            return;
        }

        //Retrieve the user's authentication token from the shared prefs
        final SharedPreferences sharedPref = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // Null when no token was saved; the "Bearer " scheme is added only after the check below.
        String userToken = sharedPref.getString("user_token_key", null);

        if (userToken == null) {
            return;
        }

        //Show Progress Dialog
        showProgressDialog();

        //Token needs to be in this format
        userToken = "Bearer " + userToken;

        // Same charger lookup as the sync flow: the scanned code, the SDK's API key and the bearer
        // token are passed on.
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.fetchSyncInfoObjectForCharger(chargerQRCode,
                BoltSDK.getInstance().getApiKey(),  userToken);

        // Runs asynchronously; UpdateInfoCallback holds this activity and calls back into it with
        // the outcome.
        call.enqueue(new UpdateInfoCallback(this));
    }

    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An already visible dialog is kept, so two calls do not stack dialogs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                progressDialog = null;
                progressDialog = new ProgressDialog(BoltScanToUpdateActivity.this);
                // Back presses cannot close it; in this class only hideProgressDialog does.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_wait));
                // A finishing activity gets no visible dialog, which hideProgressDialog's
                // isShowing check then skips.
                if(!isFinishing()) {
                    progressDialog.show();
                }
            }
        });

    }

    private void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Dismiss the progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Nulling the field makes the next showProgressDialog create a new dialog.
                    progressDialog = null;
                }
            }
        });
    }

    private void openUpdateInfoActivity(SyncInfoObject syncInfoObject) {
        final Intent updateInfoIntent = new Intent(this, BoltChargerUpdateActivity.class);
        final Gson gson = new Gson();
        // Passes the object on as Gson JSON text under "syncInfoObjectArgKey", the same key the
        // sync flow uses.
        updateInfoIntent.putExtra("syncInfoObjectArgKey", gson.toJson(syncInfoObject));
        startActivity(updateInfoIntent);
        // The dialog is dismissed before finish so it is not left on the closing activity.
        hideProgressDialog();
        finish();
    }

    final void showServerError() {
        // Wrapped in runOnUiThread so callers on any thread can use it; finishing here keeps back
        // navigation from the message screen from returning to the scanner.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();

                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.server_error));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);

                //Finish the Current Activity
                finish();
            }
        });
    }

    /**
     * Called straight from the callback without posting; its message differs from the sync flow,
     * and unlike the other two error screens it sets no show time.
     */
    final void showChargerInUseError() {
        Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("error_text_message", getString(R.string.cannot_update_charger_when_in_use));
        bundle.putInt("error_status", 2);
        intent.putExtras(bundle);
        startActivity(intent);
        hideProgressDialog();

        //Finish this activity
        finish();
    }

    /**
     * Leaves the activity running and the dialog untouched, because handleResult restarts the
     * scanner right after.
     */
    private void showInvalidQrError() {
        Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("error_text_message", getString(R.string.invalid_qr_code));
        bundle.putInt("error_status", 2);
        bundle.putInt("error_message_show_time", 2000);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Restarts the scanner once the camera permission is granted; a denial is not asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Denials and empty results are ignored here; the flag set in startScanner already stops
        // any further request.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }

    /**
     * Shows the server error on behalf of the callback
     */
    private static class UpdateErrorRunnable implements Runnable {
        /**
         * Static nested, so it keeps no hidden outer reference; it reaches the activity through
         * the callback.
         */
        final UpdateInfoCallback callback;

        UpdateErrorRunnable(UpdateInfoCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.activity.showServerError();
        }
    }

    /**
     * Handles the sync info response
     */
    private static class UpdateInfoCallback implements Callback<ResponseBody> {
        /**
         * Every branch ends in openUpdateInfoActivity, showChargerInUseError or showServerError; a
         * status other than 200 or a null body goes straight to the server error.
         */
        final BoltScanToUpdateActivity activity;

        UpdateInfoCallback(BoltScanToUpdateActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            //Check the report of the Response
            if (response.code() == 200 && response.body() != null) {
                //Map the Charger Object
                try {
                    // Consumes the body as text; I/O errors here and JSON errors below fall into
                    // the catch.
                    String responseBody = response.body().string();
                    JsonParser jsonParser = new JsonParser();
                    // Throws into the catch unless the whole body is a JSON object.
                    JsonObject jsonObject = jsonParser.parse(responseBody).getAsJsonObject();

                    // Without a "data" key the server error is shown.
                    if (jsonObject.has("data")) {
                        // "data" must be a JSON object, so an array or null value throws into the
                        // catch; it is turned back into text and mapped to SyncInfoObject by Gson.
                        String chargerDataStr = jsonObject.get("data").getAsJsonObject().toString();
                        Gson gson = new Gson();
                        SyncInfoObject syncInfoObject = gson.fromJson(chargerDataStr, SyncInfoObject.class);

                        // Exactly "INUSE" shows the in-use message and stops; a null status makes
                        // equals throw, and the catch shows the server error.
                        if (syncInfoObject != null && syncInfoObject.getStatus().equals(activity.inUseStatus)) {
                            activity.showChargerInUseError();
                            return;
                        }

                        if (syncInfoObject != null) {

                            activity.openUpdateInfoActivity(syncInfoObject);
                        } else {

                            activity.showServerError();
                        }
                    } else {
                        activity.showServerError();
                    }
                } catch (Exception e) {

                    // Posts UpdateErrorRunnable, which ends in showServerError like the other
                    // failure branches.
                    activity.runOnUiThread(new UpdateErrorRunnable(UpdateInfoCallback.this));
                }
            } else {
                //There was a server error
                activity.showServerError();
            }
        }

        /**
         * Reached when no HTTP response was received, for example on a network error; handled as a
         * server error.
         */
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            //The request failed
            activity.showServerError();
        }
    }
}
