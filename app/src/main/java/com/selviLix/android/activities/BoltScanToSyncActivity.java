/*
 * Scans a charger QR code with the camera, checks its shape, and fetches the charger's sync info
 * from the server before handing it to BoltChargerSyncInfoActivity. onResume starts the scanner,
 * asking for camera permission first, and onPause stops the camera. Each decoded code arrives in
 * handleResult, which either shows an invalid-code screen and rescans or calls fetchSyncInfo.
 * fetchSyncInfo reads the stored user token, shows a blocking progress dialog and enqueues a
 * Retrofit call whose SyncInfoCallback parses the reply. Every outcome of that reply opens another
 * activity and finishes this one, and the progressDialog field is read and written only inside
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

public class BoltScanToSyncActivity extends BoltBaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * Exact length a scanned code must have, besides containing "BOLT_"; for example "BOLT_123456"
     * is 5 + 6 = 11 characters and passes.
     */
    private final int barcodeLength = 11;
    private ZXingScannerView scannerView;
    private String[] permissions = new String[]{Manifest.permission.CAMERA};
    private int permissionRequestCode = 300;
    /**
     * Becomes true only when a non-empty permission result comes back denied; from then on
     * startScanner stops asking, so the camera stays off for the rest of this instance.
     */
    private boolean permissionDenied;
    private boolean flashOn;
    private ProgressDialog progressDialog;
    /**
     * Status value of the fetched SyncInfoObject that blocks syncing; it is compared
     * case-sensitively with equals.
     */
    private final String inUseStatus = "INUSE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_scan_to_sync_activity);

        initialiseAnalytics(getApplicationContext());

        scannerView = findViewById(R.id.bolt_scan_to_sync_scanner_view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, including after the permission dialog or the
        // error screen closes, so the camera is started again each time.
        startScanner();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera whenever the activity leaves the foreground; startScanner in
        // onResume opens it again.
        scannerView.stopCamera();
    }

    /**
     * Posted to the UI thread so any thread may call it. Without camera permission it only asks
     * for it, unless it was denied before, and returns; the camera starts on a later call once the
     * permission is held.
     */
    private void startScanner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    if (!permissionDenied) {
                        ActivityCompat.requestPermissions(BoltScanToSyncActivity.this, permissions, permissionRequestCode);
                    }
                    return;
                }

                // Refreshes the flash icon and rebinds its listener from the scanner's current
                // flash state before the camera starts.
                toggleFlashButton();
                scannerView.setResultHandler(BoltScanToSyncActivity.this); // Register ourselves as a handler for scan results.
                scannerView.startCamera(); // Start camera.
            }
        });
    }

    private void setFlash(boolean flashOn) {
        this.scannerView.setFlash(flashOn);
    }

    private void toggleFlashButton() {
        // The click listener reads this field, so each press sets the opposite of the state read
        // here and then calls this method again to redraw the icon and rebind the listener.
        flashOn = scannerView.getFlash();
        int image = R.drawable.turn_flash_on_background;
        // The icon shows the action a press will take: flash on selects the turn-off background,
        // flash off the turn-on background.
        if (flashOn) {
            image = R.drawable.turn_flash_off_background;
        }
        findViewById(R.id.bolt_scan_to_sync_toggle_flash_image_view).setBackground(ContextCompat.getDrawable(getApplicationContext(), image));
        findViewById(R.id.bolt_scan_to_sync_toggle_flash_image_view).setOnClickListener(view -> {
            setFlash(!flashOn);
            toggleFlashButton();
        });
    }

    @Override
    public void handleResult(Result rawResult) {

        Timber.v(rawResult.getText(), new Object[0]); // Prints scan results
        Timber.v(rawResult.getBarcodeFormat().toString(), new Object[0]);

        String scannedData = rawResult.getText();
        // Both rules must hold: "BOLT_ABCDEF" (11 characters) passes, while "BOLT_12345" (10
        // characters) or an 11-character code without "BOLT_" is rejected. startScanner then
        // registers this handler again and restarts the camera so another code can be read.
        if (scannedData.length() != barcodeLength || !scannedData.contains("BOLT_")) {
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
        // Returns quietly, with no dialog and no message, on an empty code or when no token is
        // stored; otherwise the dialog stays up until the callback's outcome hides it.
        if (chargerQRCode == null || chargerQRCode.isEmpty()) {
            return;
        }

        //Retrieve the user's authentication token from the shared prefs
        final SharedPreferences sharedPref = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // Null when no token was saved; the value read is the bare token, and the "Bearer " scheme
        // is added only after the check below.
        String userToken = sharedPref.getString("user_token_key", null);

        if (userToken == null) {
            return;
        }

        //Show Progress Dialog
        showProgressDialog();

        //Token needs to be in this format
        userToken = "Bearer " + userToken;

        // Builds a service from the shared Retrofit client; the scanned code, the SDK's API key
        // and the bearer token are passed to fetchSyncInfoObjectForCharger.
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.fetchSyncInfoObjectForCharger(chargerQRCode,
                BoltSDK.getInstance().getApiKey(),  userToken);

        // Runs asynchronously; the callback keeps a reference to this activity and reports the
        // outcome through its methods.
        call.enqueue(new SyncInfoCallback(this));
    }

    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already showing is kept, so repeated calls do not stack
                // dialogs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                progressDialog = null;
                progressDialog = new ProgressDialog(BoltScanToSyncActivity.this);
                // Back presses cannot close it; in this class only hideProgressDialog dismisses
                // it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_wait));
                // When the activity is already finishing the dialog is built but not shown, and
                // hideProgressDialog's isShowing check then skips it.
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
                    // Clearing the field lets the next showProgressDialog build a fresh dialog.
                    progressDialog = null;
                }
            }
        });
    }

    private void openSyncInfoActivity(SyncInfoObject syncInfoObject) {
        final Intent syncInfoIntent = new Intent(this, BoltChargerSyncInfoActivity.class);
        final Gson gson = new Gson();
        // The object travels to the next activity as Gson JSON text under "syncInfoObjectArgKey".
        syncInfoIntent.putExtra("syncInfoObjectArgKey", gson.toJson(syncInfoObject));
        startActivity(syncInfoIntent);
        // The dialog is dismissed before finish so it is not left attached to the closing
        // activity.
        hideProgressDialog();
        finish();
    }

    final void showServerError() {
        // Posted to the UI thread so the callback may call it from any thread; finishing here
        // means back navigation from the message screen does not return to the scanner.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();

                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.server_error));
                // The same status and show time are sent by showInvalidQrError, while
                // showChargerInUseError sends no show time.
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
     * Called directly from the callback without posting; it opens the in-use message, hides the
     * dialog and finishes.
     */
    final void showChargerInUseError() {
        Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("error_text_message", getString(R.string.cannot_sync_charger_when_in_use));
        bundle.putInt("error_status", 2);
        intent.putExtras(bundle);
        startActivity(intent);

        hideProgressDialog();

        //Finish this activity
        finish();
    }

    /**
     * Unlike the other error screens this neither hides a dialog nor finishes, since no dialog is
     * up yet and handleResult restarts the scanner right after.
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

        // Only this class's request code is handled; a grant starts the scanner at once.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        } else if (requestCode == permissionRequestCode && grantResults.length > 0) {
            // Reached only for a non-empty denial; an empty grant array, as on an interrupted
            // request, leaves the flag false, so the next startScanner asks again.
            permissionDenied = true;
        }
    }

    /**
     * Shows the server error on behalf of the callback
     */
    private static class SyncErrorRunnable implements Runnable {
        /**
         * Static nested, so it keeps no hidden outer reference; the activity is reached through
         * the callback's field.
         */
        final SyncInfoCallback callback;

        SyncErrorRunnable(SyncInfoCallback callback) {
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
    private static class SyncInfoCallback implements Callback<ResponseBody> {
        /**
         * Every branch ends in openSyncInfoActivity, showChargerInUseError or showServerError; any
         * status other than 200, such as 204 or 401, or a null body goes straight to the server
         * error.
         */
        final BoltScanToSyncActivity activity;

        SyncInfoCallback(BoltScanToSyncActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            //Check the report of the Response
            if (response.code() == 200 && response.body() != null) {
                //Map the Charger Object
                try {
                    // Reads the whole body as text; an IOException here or a JSON error below is
                    // caught and turned into the server error.
                    String responseBody = response.body().string();
                    JsonParser jsonParser = new JsonParser();
                    // The body must be a JSON object; a top-level array or primitive makes
                    // getAsJsonObject throw into the catch.
                    JsonObject jsonObject = jsonParser.parse(responseBody).getAsJsonObject();

                    // A reply without a "data" key is shown as a server error.
                    if (jsonObject.has("data")) {
                        // "data" must itself be a JSON object, so an array or null value throws
                        // into the catch; the object is turned back into text and mapped onto
                        // SyncInfoObject by Gson.
                        String chargerDataStr = jsonObject.get("data").getAsJsonObject().toString();
                        Gson gson = new Gson();
                        SyncInfoObject syncInfoObject = gson.fromJson(chargerDataStr, SyncInfoObject.class);

                        // A status of exactly "INUSE" stops here with the in-use message; if
                        // getStatus() returns null, the equals call throws and the catch shows the
                        // server error instead.
                        if (syncInfoObject != null && syncInfoObject.getStatus().equals(activity.inUseStatus)) {
                            activity.showChargerInUseError();
                            return;
                        }

                        if (syncInfoObject != null) {

                            activity.openSyncInfoActivity(syncInfoObject);
                        } else {

                            activity.showServerError();
                        }
                    } else {
                        activity.showServerError();
                    }
                } catch (Exception e) {

                    // Posts SyncErrorRunnable, which calls showServerError and so ends the
                    // activity the same way as the other failure branches.
                    activity.runOnUiThread(new SyncErrorRunnable(SyncInfoCallback.this));
                }
            } else {
                //There was a server error
                activity.showServerError();
            }        }

        /**
         * Called when no HTTP response arrived, for example on a network error; handled like a
         * server error.
         */
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            //The request failed
            activity.showServerError();
        }
    }
}
