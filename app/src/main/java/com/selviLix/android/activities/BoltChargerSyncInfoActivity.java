/*
 * Syncs a charger's stored energy readings for two bookings, current and previous, from Bluetooth
 * LE to the server. onCreate parses a SyncInfoObject from the intent's JSON, sets up the BLE
 * pieces and views, then starts a one-second Timer. Each tick goes through SyncStatusPollTask and
 * SyncStatusPollRunnable to the UI thread, which refreshes the status, scans for and connects to
 * the charger's MAC, and sends each booking's reading once BoltBleManager exposes it. The scan
 * callback and the connect runnable reach back into this activity's package-private fields and
 * static flags. Once both bookings are marked synced, a success screen is shown and the activity
 * finishes.
 */
package com.selviLix.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.selviLix.android.data.SyncInfoObject;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.selviLix.android.utilities.ble.BoltBleManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Timer;

import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class BoltChargerSyncInfoActivity  extends BoltBaseActivity {

    /**
     * Intent extra key holding the SyncInfoObject as a JSON string; if it is missing or parses to
     * null, onCreate finishes at once.
     */
    public static final String SYNC_INFO_OBJECT_ARG_KEY = "syncInfoObjectArgKey";

    /**
     * Package-private so ChargerScanCallback and ChargerConnectRunnable can read the charger's MAC
     * and key and use the BLE manager and handler.
     */
    SyncInfoObject syncInfo;
    BoltBleManager bleManager;
    Handler mainHandler;
    private Timer pollTimer;
    private TextView statusTextView;
    private LottieAnimationView waitAnimationView;
    private BluetoothLeScannerCompat bleScanner;

    /**
     * A synced flag becomes true only after a server response body is read; the matching pending
     * flag blocks a second request while one is in flight.
     */
    boolean previousBookingSynced;
    boolean currentBookingSynced;
    boolean previousBookingSyncPending;
    boolean currentBookingSyncPending;

    /**
     * Static, so these flags are shared by every instance of this activity and outlive it;
     * onResume clears disconnectRequested and startScan clears deviceFound.
     */
    private static boolean scanInProgress = false;
    static boolean deviceFound = false; // more like device connect requested
    static boolean disconnectRequested = false;
    private ProgressDialog progressDialog;

    /**
     * A scan that has not found the charger is stopped after 30 s; a later poll tick can then
     * start a new one.
     */
    private final long scanTimeoutMillis = 30_000;
    /**
     * Booking ids containing this marker are never sent to the server.
     */
    private final String defaultChargeId = "DEFAULTCHARGEID";
    private final String activeStatus = "ACTIVE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_charger_sync_info_activity);
        initialiseAnalytics(getApplicationContext());
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.getString(SYNC_INFO_OBJECT_ARG_KEY,
                null) != null) {
            // Read intent data
            syncInfo = new Gson().fromJson(bundle.getString(SYNC_INFO_OBJECT_ARG_KEY), SyncInfoObject.class);
            if (syncInfo ==null){
                finish();
                return;
            }else {
                // initBleComponents must run before startPolling, because the first tick, 100 ms
                // later, uses bleManager, mainHandler and bleScanner; initViews binds the status
                // views that updateStatusUi writes.
                initBleComponents();
                initViews();
                startPolling();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (pollTimer!=null){
            pollTimer.cancel();
            pollTimer.purge();
        }
        if (bleManager!=null && bleManager.isConnected()){
            // Setting disconnectRequested first stops a queued ChargerConnectRunnable from
            // reconnecting during the disconnect; both callbacks are empty, so the outcome is not
            // checked.
            disconnectRequested = true;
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
        stopScan();
        // Drops the pending scan-timeout runnable and any queued connect runnable, so neither runs
        // after the activity is gone.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Repeats onDestroy's BLE teardown so the disconnect starts before the screen closes; the
        // timer is still only cancelled in onDestroy.
        if (bleManager!=null && bleManager.isConnected()){
            disconnectRequested = true;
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
        stopScan();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the static flag that onDestroy or onBackPressed may have set, so
        // ChargerConnectRunnable may connect again.
        disconnectRequested = false;
    }

    private void initBleComponents(){
        mainHandler = new Handler(getMainLooper());
        bleManager = new BoltBleManager(this);
        bleScanner = BluetoothLeScannerCompat.getScanner();
    }

    private void startPolling(){
        pollTimer = new Timer();
        // First tick after 100 ms, then every 1000 ms at a fixed rate; the TimerTask runs on the
        // Timer's own thread and forwards its work to the UI thread.
        pollTimer.scheduleAtFixedRate(new SyncStatusPollTask(BoltChargerSyncInfoActivity.this), 100, 1000);
    }

    final void updateStatusUi(){
        // Shows the searching text while a scan runs without a link. The texts below change only
        // while linked to the device whose address matches the sync info's MAC, compared without
        // regard to case.
        if (scanInProgress && !bleManager.isConnected()){
            statusTextView.setText(getString(R.string.searching_for_charger));
            statusTextView.setVisibility(View.VISIBLE);
            waitAnimationView.setVisibility(View.VISIBLE);
        }
        if (bleManager!=null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null && bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(syncInfo.getBleMac().toUpperCase())){
            // Update connecting status
            if (!bleManager.isAuthenticationComplete()){
                statusTextView.setText(getString(R.string.connecting_to_charger));
                waitAnimationView.setVisibility(View.VISIBLE);
                statusTextView.setVisibility(View.VISIBLE);
            }else{
                // After authentication completes only the text changes; the visibility set while
                // connecting stays.
                statusTextView.setText(getString(R.string.syncing_charger_data));
            }
            // Update current text view
            if (bleManager.getCurrentBookingEnergyConsumptionString()!=null){
                TextView currentBookingBleTextView = findViewById(R.id.bolt_sync_info_current_text_view);
                // Shows the raw manager string, in the same id,value form that syncCurrentBooking
                // parses.
                String currentBleText = "Current : " +bleManager.getCurrentBookingEnergyConsumptionString();
                currentBookingBleTextView.setText(currentBleText);
            }
            // Update previous booking text view
            if (bleManager.getPreviousBookingEnergyConsumptionString()!=null){
                TextView previousBookingBleTextView = findViewById(R.id.bolt_sync_info_previous_text_view);
                String previousBleText = "Previous : " +bleManager.getPreviousBookingEnergyConsumptionString();
                previousBookingBleTextView.setText(previousBleText);
            }
        }
    }

    /**
     * Sends the current booking's reading, given as "bookingId,value", to the server. It returns
     * without sending when there is no string, the booking is already synced or a request is
     * pending, the value is missing or not a number, the id contains the default marker, or no
     * user token is saved.
     */
    final void syncCurrentBooking(){
        float energyDifference;
        String bookingId;
        String coded = bleManager.getCurrentBookingEnergyConsumptionString();
        if (coded == null || coded.isEmpty() || currentBookingSynced || currentBookingSyncPending){
            return;
        }
        try {
            String[] uidSplits = coded.split(",");
            bookingId = uidSplits[0];
            // For example, "B1,123456" gives bookingId B1 and 123456 / 100 / 1000 = 1.23456.
            energyDifference = (float) Long.parseLong(uidSplits[1]) / 100f / 1000f;
            if (bookingId.contains(defaultChargeId)){
                return;
            }
        }catch (Exception e){
            return;
        }

        // The token from userPrefs is sent as a Bearer value together with the SDK's API key.
        SharedPreferences userPrefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String savedUserToken = userPrefs.getString("user_token_key", null);
        if (savedUserToken == null) {
            return;
        }
        JsonObject updateBookingRequestJsonObject = new JsonObject();
        // energyConsumed is sent as a string, e.g. "1.23456", along with syncComplete true.
        updateBookingRequestJsonObject.addProperty("energyConsumed", String.valueOf(energyDifference));
        updateBookingRequestJsonObject.addProperty("syncComplete", true);

        String updateRequestString = new Gson().toJson(updateBookingRequestJsonObject);
        RequestBody updateRequestBody = RequestBody.create(MediaType.parse("application/json"), updateRequestString);
        String authHeader = "Bearer " + savedUserToken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // The synced flag is set only in onResponse, so while no request is in flight every tick
        // sends another request until one succeeds.
        currentBookingSyncPending = true;
        apiInterface.updateBooking(bookingId,BoltSDK.getInstance().getApiKey(),authHeader,updateRequestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit's body() is null for non-2xx responses, so the exception is caught
                    // and the synced flag stays false; clearing the pending flag below lets the
                    // next tick retry.
                    String returnedJsonResponse =response.body().string();
                    Timber.d("Current booking energyUpdated : "+returnedJsonResponse);
                    TextView currentBookingServerTextView = findViewById(R.id.bolt_sync_info_current_server_text_view);
                    currentBookingServerTextView.setText("Current booking energyUpdated : "+returnedJsonResponse);
                    currentBookingSynced = true;
                }catch (Exception e){}
                currentBookingSyncPending = false;

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only clears the pending flag, so the next tick sends again.
                currentBookingSyncPending = false;
            }
        });
    }

    /**
     * Same steps as syncCurrentBooking, for the previous-booking string, with its own flags and
     * server text view; both requests can be in flight at once.
     */
    final void syncPreviousBooking(){
        float energyDifference;
        String bookingId;
        String coded = bleManager.getPreviousBookingEnergyConsumptionString();
        if (coded == null || coded.isEmpty() || previousBookingSynced || previousBookingSyncPending){
            return;
        }
        try {
            String[] uidSplits = coded.split(",");
            bookingId = uidSplits[0];
            energyDifference = (float) Long.parseLong(uidSplits[1]) / 100f / 1000f;
            if (bookingId.contains(defaultChargeId)){
                return;
            }
        }catch (Exception e){
            return;
        }

        SharedPreferences userPrefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String savedUserToken = userPrefs.getString("user_token_key", null);
        if (savedUserToken == null) {
            return;
        }
        JsonObject updateBookingRequestJsonObject = new JsonObject();
        updateBookingRequestJsonObject.addProperty("energyConsumed", String.valueOf(energyDifference));
        updateBookingRequestJsonObject.addProperty("syncComplete", true);

        String updateRequestString = new Gson().toJson(updateBookingRequestJsonObject);
        RequestBody updateRequestBody = RequestBody.create(MediaType.parse("application/json"), updateRequestString);
        String authHeader = "Bearer " + savedUserToken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // Set just before enqueueing so that a tick during the request returns early at the guard
        // above.
        previousBookingSyncPending = true;
        apiInterface.updateBooking(bookingId,BoltSDK.getInstance().getApiKey(),authHeader,updateRequestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String returnedJsonResponse =response.body().string();
                    Timber.d("previous booking energyUpdated : "+returnedJsonResponse);
                    TextView previousBookingServerTextView = findViewById(R.id.bolt_sync_info_previous_server_text_view);
                    previousBookingServerTextView.setText("Previous booking energyUpdated : "+returnedJsonResponse);
                    previousBookingSynced = true;
                }catch (Exception e){}
                previousBookingSyncPending = false;

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                previousBookingSyncPending = false;
            }
        });
    }

    /**
     * Does nothing while linked to the charger's MAC; otherwise it runs the Bluetooth check, which
     * starts a scan or shows the Bluetooth-off screen. Because this runs every tick, a dropped
     * link leads to a new scan.
     */
    final void ensureDeviceConnection(){
        // Check connection status/ scan if not connected
        if (bleManager!=null && bleManager.isConnected()
                &&bleManager.getBluetoothDevice() != null && bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(syncInfo.getBleMac().toUpperCase())){
            return;
        }else{
            checkBluetoothAndScan();
        }
    }

    private void initViews(){
        statusTextView = findViewById(R.id.bolt_sync_info_status_text_view);
        waitAnimationView = findViewById(R.id.bolt_sync_info_wait_lottie_view);
        TextView chargerIdTextView = findViewById(R.id.bolt_sync_info_charger_id_text_view);
        chargerIdTextView.setText(getString(R.string.charger_id_with_colon) + " " + syncInfo.getUID());
    }

    private void checkBluetoothAndScan(){
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter or a state other than STATE_ON sends the user to the message screen
        // asking them to switch Bluetooth on.
        if ( bluetoothAdapter!= null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (bleManager!=null && bleManager.isConnected()
                    &&bleManager.getBluetoothDevice() != null && bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(syncInfo.getBleMac().toUpperCase())){
                return;
            }else{
                try{
                    // Any exception from starting the scan ends the screen after asking the
                    // manager to disconnect.
                    startScan();
                }catch (Exception e){
                    if (bleManager!=null){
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
        }else{
            Intent goToMessageIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
            Bundle arg = new Bundle();
            arg.putString("error_text_message", getString(R.string.please_switch_on_bluetooth));
            // Passes error_status 3 and a button label to GenericMessageActivity; ticks skip while
            // this window lacks focus, but this can run again once it regains focus with Bluetooth
            // still off.
            arg.putInt("error_status", 3);
            arg.putString("error_message_button_text_key", getString(R.string.okay));
            goToMessageIntent.putExtras(arg);
            startActivity(goToMessageIntent);
        }
    }

    /**
     * Without coarse-location permission it does nothing, and the next tick tries again; the
     * permission is not requested here. A scan starts only when none is running and no link
     * exists, and a timeout runnable stops it after scanTimeoutMillis.
     */
    private synchronized void startScan(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {//do nothing
        }else {
            if (!scanInProgress && !bleManager.isConnected()) {
                deviceFound = false;
                scanInProgress = true;
                bleScanner.startScan(scanCallback);
                // Stop scan runnable
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scanInProgress){
                            stopScan();
                        }
                    }
                }, scanTimeoutMillis);
            } else {
                return;
            }
        }
    }

    /**
     * Clears scanInProgress even when there is no scanner, so the next tick can start a fresh
     * scan.
     */
    final void stopScan() {
        if (bleScanner != null) {
            bleScanner.stopScan(scanCallback);
        }
        scanInProgress = false;
    }

    /**
     * Runs on the UI thread: shows the success message through GenericMessageActivity with
     * error_status 0 and a show time of 2000, then finishes, and onDestroy cancels the timer.
     */
    final void onSyncSuccess (){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent goToMessageIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle arg = new Bundle();
                arg.putString("error_text_message", getString(R.string.success));
                arg.putInt("error_status", 0);
                arg.putInt("error_message_show_time",2000);
                goToMessageIntent.putExtras(arg);
                startActivity(goToMessageIntent);
                finish();


            }
        });
    }

    private void hideProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Built during construction, so it is ready before startScan; it holds this activity to reach
     * its fields.
     */
    private ScanCallback scanCallback = new ChargerScanCallback(this);

}
