/*
 * Scans a QR code with the camera to begin registering a charger. onResume calls startScanning,
 * which either asks once for the camera permission or starts the scanner;
 * onRequestPermissionsResult calls it again after a grant, and onPause stops the camera. A scanned
 * text that passes the UID check goes to lookupCharger, which queries the server and hands the
 * reply to ChargerLookupCallback. That callback then calls openRegisterCharger,
 * showChargerExistsError or showServerError, and each of these closes this screen. The show and
 * hide methods share one progress dialog field and post their work to the UI thread.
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
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.ResponseBody;

import retrofit2.Call;

import timber.log.Timber;

public class BoltScanQrCodeToRegisterChargerActivity extends BoltBaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    private final int cameraRequestCode = 11;

    /**
     * Mirrors the scanner's flash state as last read by updateFlashToggle; the flash button uses
     * it to ask for the opposite state.
     */
    private boolean flashOn;

    private String permissions[] = new String[]{
            Manifest.permission.CAMERA
    };
    /**
     * Must match the code checked in onRequestPermissionsResult, which restarts scanning only for
     * this code.
     */
    private int permissionRequestCode = 300;
    /**
     * Set on the first request and never reset in this class, so after a denial the permission is
     * not asked for again while this activity instance lives, and startScanning then does nothing.
     */
    private boolean permissionRequested;

    private ProgressDialog progressDialog;

    /**
     * Called on resume and once onRequestPermissionsResult reports a grant. This method checks
     * the permission again and either asks for it (only once per screen) or starts the camera.
     */
    private void startScanning() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    if (!permissionRequested) {
                        permissionRequested = true;
                        ActivityCompat.requestPermissions(BoltScanQrCodeToRegisterChargerActivity.this, permissions, permissionRequestCode);
                    }
                } else {
                    // The flash icon is refreshed on every start because the state is read back
                    // from the scanner each time.
                    updateFlashToggle();
                    // The handler is set before startCamera so that results from the new camera
                    // session reach handleResult.
                    scannerView.setResultHandler(BoltScanQrCodeToRegisterChargerActivity.this);
                    scannerView.startCamera();
                }
            }
        });
    }

    private void setFlashEnabled(boolean enabled) {
        this.scannerView.setFlash(enabled);
    }

    private void updateFlashToggle() {
        // The state is read from the scanner view rather than tracked locally, so the icon follows
        // whatever the scanner reports.
        flashOn = this.scannerView.getFlash();
        // While the flash is on the turn-off background is shown; while it is off the turn-on
        // background is shown.
        findViewById(R.id.bolt_scan_qr_code_to_register_toggle_flash_image_view).setBackground(
                ContextCompat.getDrawable(
                        getApplicationContext(),
                        flashOn ? R.drawable.turn_flash_off_background :
                                R.drawable.turn_flash_on_background));
        // The listener is attached again on every refresh; a tap flips the flash and then calls
        // this method to redraw the icon from the new state.
        findViewById(R.id.bolt_scan_qr_code_to_register_toggle_flash_image_view).setOnClickListener((view)-> {
           this.setFlashEnabled(!this.flashOn);
           this.updateFlashToggle();
        });
    }

    private void lookupCharger(String chargerUid) {
        // An empty UID or a missing token returns without a request or a progress dialog.
        if (chargerUid == null || chargerUid.isEmpty()) {
            return;
        }
        SharedPreferences userPrefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = userPrefs.getString("user_token_key", null);
        if (userToken == null) {
            return;
        }
        this.showProgressDialog();

        String bearer = "Bearer " + userToken;
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The UID goes into the request along with the API key and the bearer header; the callback
        // also keeps the UID so it can later be passed to the register screen.
        Call<ResponseBody> call = apiService.getChargerById(chargerUid, BoltSDK.getInstance().getApiKey(), bearer);
        call.enqueue(new ChargerLookupCallback(this, chargerUid));
    }

    private void showProgressDialog() {
        // Posted to the UI thread so that it can be called from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog!= null) {
                    if (progressDialog.isShowing()) {
                        return;
                    }
                }
                progressDialog = null;
                progressDialog = new ProgressDialog(BoltScanQrCodeToRegisterChargerActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(BoltScanQrCodeToRegisterChargerActivity.this.getString(R.string.please_wait));
                if (!BoltScanQrCodeToRegisterChargerActivity.this.isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * After starting the message screen this activity finishes, so leaving the message returns to
     * whatever screen came before the scanner.
     */
    final void showServerError() {
        this.runOnUiThread(new  Runnable() {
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
                finish();
            }
        });
    }


    private void hideProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        });
    }

    /**
     * The scanned UID is passed under "charger_uid_key"; the dialog is hidden before finish so it
     * does not outlive the activity.
     */
    final void openRegisterCharger(String chargerUid) {
        Intent intent = new Intent(this, BoltRegisterChargerActivity.class);
        intent.putExtra("charger_uid_key", chargerUid);
        this.startActivity(intent);
        hideProgressDialog();
        this.finish();
    }

    /**
     * Unlike the other messages in this class, no error_message_show_time extra is passed here.
     */
    final void showChargerExistsError() {
        Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("error_text_message", getString(R.string.charger_uid_exists_error_message));
        bundle.putInt("error_status", 2);
        intent.putExtras(bundle);
        startActivity(intent);
        hideProgressDialog();
        finish();
    }

    /**
     * This message does not finish the activity, so once handleResult restarts it the scanner can
     * read another code.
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bolt_scan_qr_code_to_register_charger_activity);
        this.initialiseAnalytics(getApplicationContext());
        // The view is only located here; the camera starts later, in onResume through
        // startScanning.
        scannerView = this.findViewById(R.id.bolt_scan_qr_code_to_register_charger_scanner_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        startScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera while the screen is hidden; onResume starts it again.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Timber.v(rawResult.getText(), new Object[0]);
        Timber.v(rawResult.getBarcodeFormat().toString(), new Object[0]);
        // "BOLT_" is five characters, so a passing text has six or eight more: "BOLT_123456" (11
        // characters) passes, while a 12-character text fails even with the marker, and the marker
        // may sit anywhere in the text.
        String chargerUid = rawResult.getText();
        // A charger UID is 11 or 13 characters long and carries the "BOLT_" marker
        if (
                (
                        chargerUid.length() == 11
                        || chargerUid.length() == 13
                )
                        && chargerUid.contains("BOLT_")
        ) {
            Toast.makeText(this, this.getString(R.string.data_read_successfully), Toast.LENGTH_LONG).show();
            lookupCharger(rawResult.getText());
        } else {
            this.showInvalidQrError();
            // Restarts the scanner so that another code can be read after the invalid one.
            this.startScanning();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this request code restarts scanning; a denial or an empty result leaves
        // the camera off.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        }
    }
}
