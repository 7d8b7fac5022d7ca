/*
 * Runs a charger firmware update screen. It reads a SyncInfoObject, passed as JSON in the
 * launching intent, and keeps a BLE link to the charger whose MAC that object names. It then
 * downloads the firmware for the expected version, writes it to a file, hands the file to the BLE
 * manager for OTA, and finally reports the new version to the server. A Timer ticks every second
 * and, through ConnectionPollTask and FocusCheckRunnable on the UI thread, refreshes the status
 * views and tries to reconnect whenever the expected charger is not linked. The helper classes in
 * this package read and write this activity's fields directly, so views, bleManager, syncInfo and
 * otaFile are shared state, and the static flags are shared by every instance.
 */
package com.selviLix.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.grabner.circleprogress.CircleProgressView;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.selviLix.android.data.SyncInfoObject;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.selviLix.android.utilities.ble.BoltBleManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class BoltChargerUpdateActivity extends BoltBaseActivity {

    /**
     * Intent extra key whose value must be the SyncInfoObject as a JSON string; onCreate closes
     * the screen without it.
     */
    public static final String SYNC_INFO_OBJECT_ARG_KEY = "syncInfoObjectArgKey";

    SyncInfoObject syncInfo;

    /**
     * Set once the user starts the update; from then on updateConnectionUi stops rewriting the
     * status text and showing the start button.
     */
    private boolean updateStarted;

    BoltBleManager bleManager;

    /**
     * Static, so a scan started by one instance is seen by all; set in startScan and cleared in
     * stopScan.
     */
    private static boolean isScanning = false;

    /**
     * Cleared when a new scan begins and set to true by ConnectRunnable.
     */
    static boolean deviceFound = false;

    private BluetoothLeScannerCompat bleScanner;

    /**
     * 30 s after startScan, a posted runnable stops any scan still running.
     */
    private final long scanTimeoutMs = 30000L;

    /**
     * Set in onDestroy while disconnecting and cleared in onResume; ConnectRunnable does not
     * connect while it is true.
     */
    static boolean isClosing = false;

    private final String defaultChargerId = "DEFAULTCHARGEID";

    private final String activeStatus = "ACTIVE";

    TextView statusTextView;

    TextView messageTextView;

    LottieAnimationView animationView;

    CircleProgressView progressView;

    private Button startUpdateButton;

    /**
     * Expected firmware taken from syncInfo in onCreate and sent with the download request.
     */
    private String firmwareVersion;

    Handler mainHandler;

    /**
     * Set by FirmwareResponseHandler and deleted in onDestroy.
     */
    File otaFile;

    /**
     * Runs ConnectionPollTask every 1000 ms after a first delay of 100 ms; cancelled in onDestroy.
     */
    private Timer pollTimer;

    private ProgressDialog progressDialog;

    /**
     * Only index 0 is checked, both in hasStoragePermission and in onRequestPermissionsResult.
     */
    private String[] storagePermissions = new String[]{

            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Matched in onRequestPermissionsResult, so only this request restarts the update.
     */
    private int permissionRequestCode = 300;

    /**
     * Sent as the status field by reportUpdateStatus.
     */
    private final String updatedStatus = "UPDATED";


    /**
     * Creates the main-thread Handler, the BLE manager and the scanner; it must run before the
     * timer starts, because every poll tick uses them.
     */
    private void initBluetooth() {

        mainHandler = new Handler(getMainLooper());

        bleManager = new BoltBleManager(this);

        bleScanner = BluetoothLeScannerCompat.getScanner();
    }

    private void startPollTimer() {

        pollTimer = new Timer();

        // The task runs on the Timer's own thread, so ConnectionPollTask posts its work to the UI
        // thread instead of touching views.
        pollTimer.scheduleAtFixedRate(new ConnectionPollTask(this), 100, 1000);
    }

    /**
     * Called on every poll tick; it calls connectToCharger unless bleManager is linked to a device
     * whose address equals syncInfo's BLE MAC, ignoring letter case, so the lower-case and
     * upper-case forms of one MAC count as a match.
     */
    final void reconnectIfNeeded() {

        if (bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null && bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(syncInfo.getBleMac().toUpperCase())) {

            // Already connected to the expected charger.
        } else {

            connectToCharger();
        }
    }

    private void bindViews() {

        statusTextView = findViewById(R.id.bolt_charger_update_status_text_view);

        messageTextView = findViewById(R.id.bolt_charger_update_message_text_view);

        animationView = findViewById(R.id.bolt_charger_update_lottie_view);

        startUpdateButton = findViewById(R.id.bolt_charger_start_update_button);

        startUpdateButton.setOnClickListener(v -> startUpdate());

        progressView = findViewById(R.id.bolt_charger_circle_progress_view);
    }

    /**
     * If storage permission is missing, hasStoragePermission has already asked for it and this
     * returns; onRequestPermissionsResult calls startUpdate again once the permission is granted.
     */
    private void startUpdate() {

        if (!hasStoragePermission()) {

            return;
        }

        // Set before the download, so the next poll tick no longer shows the start button.
        updateStarted = true;

        downloadFirmware();
    }

    /**
     * Returns whether the first entry of storagePermissions is granted; when it is not, it also
     * requests it.
     */
    private boolean hasStoragePermission() {

        boolean hasPermission = (ActivityCompat.checkSelfPermission(getApplicationContext(),
                storagePermissions[0]) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {

            ActivityCompat.requestPermissions(this, storagePermissions, permissionRequestCode);
        }

        return hasPermission;
    }

    /**
     * Reads the saved user token, builds a Bearer header and asks for the firmware matching the
     * charger UID and expected version; FirmwareDownloadCallback handles the reply.
     */
    private void downloadFirmware() {

        String token = getSharedPreferences("userPrefs", MODE_PRIVATE).getString("user_token_key", null);

        // Without a saved token nothing happens: the button stays visible and no request is sent.
        if (token == null) {

            return;
        }

        String authToken = "Bearer " + token;

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        // Hidden only after a token is found, so the button cannot be pressed again during a
        // download.
        startUpdateButton.setVisibility(View.INVISIBLE);

        messageTextView.setText(getString(R.string.downloading_update));

        animationView.setAnimation(R.raw.ic_cloud_download);

        animationView.setProgress(0.0f);

        animationView.playAnimation();

        animationView.loop(true);

        Call<ResponseBody> call = apiService.downloadOtaFileBuffer(bleManager.getChargerUID(), firmwareVersion, BoltSDK.getInstance().getApiKey(), authToken);

        call.enqueue(new FirmwareDownloadCallback(this));
    }

    /**
     * Called after a successful OTA; it sends {"status":"UPDATED","version":<expected firmware>}
     * as JSON for the charger UID and shows a blocking dialog until StatusUpdateCallback answers.
     */
    final void reportUpdateStatus() {

        String userToken = getSharedPreferences("userPrefs", MODE_PRIVATE).getString("user_token_key", null);

        // Returns before the dialog is shown, so a missing token leaves no dialog open.
        if (userToken == null) {

            return;
        }

        String authToken = "Bearer " + userToken;

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("status", updatedStatus);

        jsonObject.addProperty("version", syncInfo.getExpectedFirmware());

        Gson gson = new Gson();

        String json = gson.toJson(jsonObject);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

        showProgressDialog();

        Call<ResponseBody> call = apiService.updateDeviceOtaStatus(bleManager.getChargerUID(), BoltSDK.getInstance().getApiKey(), authToken, body);

        call.enqueue(new StatusUpdateCallback(this));
    }

    /**
     * Writes the whole buffer over any earlier content of outputFile and returns false on any
     * IOException, including a failure to open the file; try-with-resources closes the stream on
     * both paths.
     */
    final boolean saveFirmwareFile(byte[] buffer, File outputFile) {

        boolean success = true;

        try (FileOutputStream out = new FileOutputStream(outputFile)) {

            // Write the bytes in file
            out.write(buffer);

        } catch (IOException e) {

            success = false;
        }

        return success;
    }

    /**
     * Runs on every poll tick on the UI thread and sets the status views from the scan, connection
     * and authentication state.
     */
    final void updateConnectionUi() {

        // The searching text appears only while a scan runs and no link exists.
        if (isScanning && !bleManager.isConnected()) {

            statusTextView.setText(getString(R.string.searching_for_charger));

            statusTextView.setVisibility(View.VISIBLE);

            animationView.setVisibility(View.VISIBLE);
        }

        if (bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null && bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(syncInfo.getBleMac().toUpperCase())) {

            // Linked to the expected charger but authentication is not finished, so the connecting
            // text is shown.
            if (!bleManager.isAuthenticationComplete()) {

                statusTextView.setText(getString(R.string.connecting_to_charger));

                animationView.setVisibility(View.VISIBLE);

                statusTextView.setVisibility(View.VISIBLE);
            } else {

                // Once updateStarted is set, the OTA listener owns the status text and this branch
                // leaves it alone.
                if (!updateStarted) {

                    // The text check keeps the one-shot success animation from restarting every
                    // second; it plays only on the first tick before the text changes.
                    if (!statusTextView.getText().toString().contains(getString(R.string.connection_successful))) {

                        animationView.setAnimation(R.raw.ic_generic_message_success);

                        animationView.playAnimation();

                        animationView.loop(false);
                    }

                    String statusMessage = getString(R.string.connection_successful);

                    String softwareVersion = bleManager.getChargerFirmwareVersion();

                    // With version 1.2, the text becomes the success string followed by ",
                    // Software Version : 1.2".
                    if (softwareVersion != null) {

                        statusMessage = statusMessage + ", Software Version : " + softwareVersion;
                    }

                    statusTextView.setText(statusMessage);

                    messageTextView.setVisibility(View.VISIBLE);

                    startUpdateButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * If the adapter is missing or off, opens GenericMessageActivity asking the user to switch
     * Bluetooth on; otherwise scans unless the expected charger is already linked.
     */
    private void connectToCharger() {

        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {

            if (bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null && bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(syncInfo.getBleMac().toUpperCase())) {

                // Already connected to the expected charger.
            } else {

                // Any exception from startScan drops the BLE link, ignoring the result, and closes
                // this screen.
                try {

                    startScan();

                } catch (Exception e) {

                    if (bleManager != null) {

                        bleManager.disconnectFromDevice(new SuccessCallback() {
                            @Override
                            public void onRequestCompleted(@NonNull BluetoothDevice device) {

                            }
                        }, new FailCallback() {
                            @Override
                            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {

                            }
                        });
                    }

                    finish();
                }
            }
        } else {

            Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);

            Bundle bundle = new Bundle();

            bundle.putString("error_text_message", getString(R.string.please_switch_on_bluetooth));

            // This screen passes 3 with the Bluetooth message, 0 with success and 2 with errors.
            bundle.putInt("error_status", 3);

            bundle.putString("error_message_button_text_key", getString(R.string.okay));

            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * Synchronized, so two startScan calls cannot both pass the isScanning check; without coarse
     * location permission it returns silently and does not request the permission.
     */
    private synchronized void startScan() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // Starts only when no scan is running and no link exists; deviceFound is cleared for the
        // new scan.
        if (!isScanning && !bleManager.isConnected()) {

            deviceFound = false;

            isScanning = true;

            bleScanner.startScan(scanCallback);

            // Timeout: 30 000 ms later the scan is stopped if it is still running; onDestroy
            // removes this runnable if it is still pending.
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (isScanning) {

                        stopScan();
                    }
                }

            }, scanTimeoutMs);
        }
    }

    /**
     * Also called by ConnectRunnable when the charger is found, by the timeout and by onDestroy.
     */
    final void stopScan() {

        bleScanner.stopScan(scanCallback);

        isScanning = false;
    }

    /**
     * Built along with the instance, so it exists before initBluetooth; the same object goes to
     * startScan and stopScan, which the scanner needs in order to pair the two calls.
     */
    private ScanCallback scanCallback = new UpdateScanCallback(this);

    /**
     * Last step of a successful update: on the UI thread it closes the dialog, shows the success
     * message and closes this screen.
     */
    final void onUpdateSuccess() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideProgressDialog();

                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);

                Bundle bundle = new Bundle();

                bundle.putString("error_text_message", getString(R.string.success));

                bundle.putInt("error_status", 0);

                intent.putExtras(bundle);

                startActivity(intent);

                finish();
            }
        });
    }

    /**
     * Used on every failure path; it opens GenericMessageActivity with the given text and closes
     * this screen, and it can be called from any thread because it posts to the UI thread.
     */
    final void showErrorScreen(String errorMessage) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                hideProgressDialog();

                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);

                Bundle bundle = new Bundle();

                bundle.putString("error_text_message", errorMessage);

                bundle.putInt("error_status", 2);

                intent.putExtras(bundle);

                startActivity(intent);

                finish();

            }
        });

    }

    /**
     * Returns if a dialog is already up, so repeated calls give one dialog; the user cannot cancel
     * it, and it is not shown once the activity is finishing.
     */
    private void showProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {

            return;
        }

        progressDialog = null;

        progressDialog = new ProgressDialog(this);

        progressDialog.setCancelable(false);

        progressDialog.setMessage(getString(R.string.please_wait));

        if (!isFinishing()) {

            progressDialog.show();
        }
    }

    /**
     * The field is cleared only when a dialog was showing.
     */
    final void hideProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();

            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.bolt_charger_update_activity);

        initialiseAnalytics(getApplicationContext());

        Bundle extras = getIntent().getExtras();

        // The extra must be present and hold a JSON string; otherwise the screen closes at once.
        if (extras == null || extras.getString(BoltChargerUpdateActivity.SYNC_INFO_OBJECT_ARG_KEY, null) == null) {

            finish();

            return;
        }

        Gson gson = new Gson();

        syncInfo = gson.fromJson(extras.getString(BoltChargerUpdateActivity.SYNC_INFO_OBJECT_ARG_KEY), SyncInfoObject.class);

        // The assignment inside the condition stores the expected firmware in firmwareVersion; a
        // missing version also closes the screen.
        if (syncInfo == null || (firmwareVersion = syncInfo.getExpectedFirmware()) == null) {

            finish();

            return;
        }

        // Order matters: the poll timer, started last, uses bleManager and the views set up just
        // before it.
        initBluetooth();

        bindViews();

        startPollTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant for this storage request retries the update; a denial leaves the start
        // button showing.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            startUpdate();
        }
    }

    /**
     * Back presses are ignored, so Back cannot close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Clears the static flag that onDestroy, in this or an earlier instance, may have set.
        isClosing = false;
    }

    @Override
    protected void onDestroy() {

        // Stopped first, so the timer posts no new poll work from this point on.
        if (pollTimer != null) {

            pollTimer.cancel();

            pollTimer.purge();
        }

        if (bleManager != null) {

            if (bleManager.isConnected()) {

                // Set before disconnecting, so ConnectRunnable does not reconnect while the link
                // is closing.
                isClosing = true;

                bleManager.disconnectFromDevice(new SuccessCallback() {
                    @Override
                    public void onRequestCompleted(@NonNull BluetoothDevice device) {

                    }
                }, new FailCallback() {
                    @Override
                    public void onRequestFailed(@NonNull BluetoothDevice device, int status) {

                    }
                });
            }
        }

        // The scanner is only set up when onCreate got valid extras.
        if (bleScanner != null) {

            stopScan();
        }

        // The downloaded firmware file is removed when the screen goes away.
        if (otaFile != null && otaFile.exists()) {

            otaFile.delete();
        }

        if (mainHandler != null) {
            // Drops the pending scan-timeout runnable.
            mainHandler.removeCallbacksAndMessages(null);
        }

        hideProgressDialog();

        super.onDestroy();
    }
}
