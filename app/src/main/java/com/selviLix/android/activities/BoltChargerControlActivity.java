/*
 * Runs one booked charger over BLE for the length of its booking. onCreate reads the booking JSON
 * from the intent, builds the BLE manager and starts a one-second Timer. The Timer's
 * ChargerPollTask posts PollUiRunnable to the UI thread, and that runnable calls the
 * package-private final methods in a fixed order. Those methods read charger state, redraw the
 * views, scan for and connect to the booked MAC, and upload energy, pings and logs through
 * Retrofit with a bearer token from "userPrefs". The button, the end-booking dialog and the
 * booking end time send charger commands or end the booking. They then go through
 * fetchBookingsAndFinish, and the helper callback classes call back into this activity. The static
 * scan and disconnect flags are shared with ScanResultCallback and ConnectDeviceRunnable.
 */
package com.selviLix.android.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.selviLix.android.jsonStructures.Booking;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.selviLix.android.utilities.ble.BoltBleManager;
import com.selviLix.android.utilities.ble.ChargingSyncCallback;
import com.selviLix.android.utilities.ble.HandshakeCallback;
import com.selviLix.android.utilities.Version;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class BoltChargerControlActivity extends BoltBaseActivity implements HandshakeCallback, ChargingSyncCallback {

    private static final String logTag = BoltChargerControlActivity.class.getSimpleName();
    private TextView bookingIdView;
    private TextView timeRemainingView;
    private TextView energyDispensedView;
    private TextView statusView;
    private Button actionButton;
    private LottieAnimationView waitAnimationView;
    private LottieAnimationView chargingAnimationView;
    private LottieAnimationView dischargingAnimationView;
    private CircleProgressView progressView;
    /**
     * Created in startPolling and cancelled and purged in onDestroy, so no poll task outlives the
     * activity.
     */
    private Timer pollTimer;
    /**
     * These values are compared with chargerPowerState, which holds the charger's number as
     * reported by bleManager, or 0 when not linked to the booked charger.
     */
    private final int STATE_NONE = 0;
    private final int STATE_CHARGING = 1;
    private final int STATE_IDLE = 2;
    private int lastState = STATE_NONE;
    private ProgressDialog progressDialog;
    /**
     * Rewritten on every poll tick by refreshChargerPowerState before refreshUi reads it.
     */
    private int chargerPowerState;
    /**
     * True for one second after a button tap; while set, refreshUi does not show the button again,
     * so a tap cannot be repeated at once.
     */
    private boolean actionPending = false;
    /**
     * Bound to the main looper, so work posted from BLE or scan callback threads runs on the UI
     * thread. It carries the scan timeout, the button reset and the delayed sync starts, all
     * removed in onDestroy.
     */
    Handler uiHandler;
    BoltBleManager bleManager;
    /**
     * Set in onCreate before polling starts; every poll method dereferences it, for example
     * getAsset().getBleMac() and getEndTime(), without a null check.
     */
    Booking booking;
    private BluetoothLeScannerCompat leScanner;
    /**
     * Static, so it is shared by every instance of this activity. It is true from startScan until
     * stopScan and stops a second scan from starting.
     */
    private static boolean scanActive = false;
    private final long scanTimeoutMillis = 30000L;
    static boolean connectAttempted = false;
    /**
     * While true, ConnectDeviceRunnable will not reconnect. It is set before each deliberate
     * disconnect and cleared in onResume.
     */
    static boolean disconnectRequested = false;
    /**
     * Set only after a successful reply, so the previous booking's energy is uploaded at most once
     * per activity instance.
     */
    private boolean previousEnergySent = false;
    /**
     * Set once the booking id has been written to the charger; refreshUi shows the start/stop
     * button only after that.
     */
    private boolean chargingStarted = false;
    /**
     * Times of the last successful energy upload and ping; starting at 0 makes the first tick
     * eligible for both.
     */
    private long lastCurrentEnergyUpdate = 0L;
    private long lastPingTime = 0L;
    /**
     * Energy records whose booking id contains this text are never uploaded.
     */
    private final String DEFAULT_CHARGE_ID = "DEFAULTCHARGEID";
    private final String ACTIVE_STATUS = "ACTIVE";
    private int permissionRequestCode = 200;
    private String[] locationPermissions ={Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * One instance is kept so that stopScan passes the scanner the same callback that startScan
     * registered.
     */
    private ScanCallback scanCallback = new ScanResultCallback(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_charger_control_activity);
        initialiseAnalytics(getApplicationContext());
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing extras bundle, missing booking string or a JSON that parses to null finishes
        // before any BLE object or timer exists. Later code can therefore assume booking is
        // non-null.
        if (extras != null) {
            String bookingObjectString = extras.getString("bookingObjectArgKey", null);
            if (bookingObjectString == null) {
                finish();
                return;
            }
            Gson gson = new Gson();
            booking = gson.fromJson(bookingObjectString, Booking.class);
            if (booking == null){
                finish();
                return;
            }
            // BLE parts come first because bindViews' click handler uses bleManager and uiHandler,
            // and polling starts last since every tick needs both the views and bleManager.
            initBleComponents();
            bindViews();
            startPolling();
        } else {
            finish();
        }
    }

    private void initBleComponents() {
        // Main looper, so posts made from scanner callbacks, such as ConnectDeviceRunnable, land
        // on the UI thread.
        uiHandler = new Handler(getMainLooper());
        bleManager = new BoltBleManager(this, this);
        leScanner = BluetoothLeScannerCompat.getScanner();
    }

    private void startPolling() {
        pollTimer = new Timer();
        // First run after 100 ms, then every 1000 ms at a fixed rate on the Timer's own thread,
        // which is why ChargerPollTask hands the work to the UI thread.
        pollTimer.scheduleAtFixedRate(new ChargerPollTask(this), 100, 1000);
    }

    // Sync booking id to charger (as per current booking given by server)
    final void syncCurrentBookingId (){
        // The booking id is written only when linked to the booked MAC (case-insensitive) and the
        // charger reports a non-zero power state. chargingStarted makes this happen once per
        // activity instance.
        if (bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null &&
                bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(booking.getAsset().getBleMac().toUpperCase()) &&
                bleManager.getChargerPowerState() != 0 && !chargingStarted){
            bleManager.setCurrentBookingId(booking.getId());
            chargingStarted = true;
        }
    }

    // Ping the charger after every 1 minute
    final void pingChargerIfDue () {
        // At most one ping per 60 s, counted from the last successful reply, not from the last
        // attempt.
        if (bleManager.isConnected() && bleManager.getBluetoothDevice() != null && System.currentTimeMillis() - lastPingTime >= 60000L) {
            String bleDeviceName = bleManager.getBluetoothDevice().getName();
            // Only names that split on "_" into exactly "BOLT" and a 12-character part qualify;
            // the full name, for example "BOLT_" plus 12 characters, is sent as the charger id.
            if (bleDeviceName != null && !bleDeviceName.isEmpty()) {
                String[] nameArr = bleDeviceName.split("_");
                if (nameArr.length == 2) {
                    if (nameArr[0].equals("BOLT") && nameArr[1].length() == 12) {
                        pingCharger(bleDeviceName);
                    }
                }
            }
        }
    }

    private void pingCharger(final String chargerId) {
        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String usertoken = prefs.getString("user_token_key", null);
        if (usertoken == null) {
            return;
        }
        usertoken = "Bearer " + usertoken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Timber.d("pinging for : " + chargerId);
        Call<ResponseBody> call = apiInterface.pingCharger(chargerId, BoltSDK.getInstance().getApiKey(), usertoken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String res = response.body().string();
                    Timber.d("ping response : " + res);
                    // Retrofit gives a null body for non-2xx replies, so reading it throws and is
                    // swallowed. The timestamp then stays old and the next tick, one second later,
                    // pings again; network failures behave the same.
                    lastPingTime = System.currentTimeMillis();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    // Upload current booking energy consumption to backend
    final void uploadCurrentBookingEnergy() {
        // The string has the form "<bookingId>,<integer>"; null or empty means the charger has
        // reported nothing yet.
        String currentBookingEnergyConsumptionString = bleManager.getCurrentBookingEnergyConsumptionString();
        if (currentBookingEnergyConsumptionString != null && !currentBookingEnergyConsumptionString.isEmpty()) {
            // Throttled to one upload per 60 s measured from the last successful reply; failed
            // uploads are retried on the next tick.
            if (System.currentTimeMillis() - lastCurrentEnergyUpdate < 60000L) {
                return;
            }
            String currentBookingId;
            float energyDispensed;
            try {
                String[] energyDispensedExtract = currentBookingEnergyConsumptionString.split(",");
                currentBookingId = energyDispensedExtract[0];
                // The raw integer is divided by 100 and then 1000: "x,123456" gives 1.23456.
                energyDispensed = (float) Long.parseLong(energyDispensedExtract[1]) / 100f / 1000f;
                // The id comes from the charger, not from this.booking, so the update can target
                // another booking; default-id records are skipped.
                if (currentBookingId.contains(DEFAULT_CHARGE_ID)) {
                    return;
                }
            } catch (Exception ignored) {
                // A string with no comma or a non-numeric value lands here and nothing is sent.
                return;
            }
            SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
            String usertoken = prefs.getString("user_token_key", null);
            if (usertoken == null) {
                return;
            }
            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty("energyConsumed", String.valueOf(energyDispensed));
            Gson gson = new Gson();
            String jsonString = gson.toJson(jsonBody);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonString);
            usertoken = "Bearer " + usertoken;
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiInterface.updateBooking(currentBookingId, BoltSDK.getInstance().getApiKey(), usertoken, requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String res = response.body().string();
                        Timber.d("Current booking energyUpdated : " + res);
                        // Only a readable body updates the throttle time; non-2xx replies throw on
                        // the null body and leave it unchanged.
                        lastCurrentEnergyUpdate = System.currentTimeMillis();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }

    // Upload previous booking energy consumption to backend
    final void uploadPreviousBookingEnergy() {
        String previousBookingEnergyConsumptionString = bleManager.getPreviousBookingEnergyConsumptionString();
        if (previousBookingEnergyConsumptionString != null && !previousBookingEnergyConsumptionString.isEmpty()) {
            // Once a previous-booking upload has succeeded it is not repeated for this instance,
            // even if the charger reports a new value.
            if (previousEnergySent) {
                return;
            }
            String previousBookingId;
            float energyDispensed;
            try {
                String[] energyDispensedExtract = previousBookingEnergyConsumptionString.split(",");
                previousBookingId = energyDispensedExtract[0];
                // Same "<bookingId>,<integer>" format and /100/1000 scaling as the current-booking
                // upload.
                energyDispensed = (float) Long.parseLong(energyDispensedExtract[1]) / 100f / 1000f;
                if (previousBookingId.contains(DEFAULT_CHARGE_ID)) {
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
            SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
            String usertoken = prefs.getString("user_token_key", null);
            if (usertoken == null) {
                return;
            }
            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty("energyConsumed", String.valueOf(energyDispensed));
            Gson gson = new Gson();
            String jsonString = gson.toJson(jsonBody);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonString);
            usertoken = "Bearer " + usertoken;
            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiInterface.updateBooking(previousBookingId, BoltSDK.getInstance().getApiKey(), usertoken, requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String res = response.body().string();
                        Timber.d("previous booking energyUpdated : " + res);
                        // Set only when the body was read; failed or non-2xx replies leave the
                        // flag false, so the upload is retried every tick.
                        previousEnergySent = true;
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }

    // Refresh charger power state value
    final void refreshChargerPowerState() {
        if (bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null &&
                bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(booking.getAsset().getBleMac().toUpperCase())) {
            // Any other charger, or no connection, yields 0, which refreshUi and the button treat
            // like STATE_NONE.
            chargerPowerState = bleManager.getChargerPowerState();
        }
        else{
            chargerPowerState = 0;
        }
    }

    // If current time has gone past booking end time then set disconnect request true, disconnect from the charger and refresh booking list
    final void handleBookingEndTime() {
        // The ISO end time is parsed on every tick; an unparsable value throws out of the poll
        // tick.
        DateTime endDateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(booking.getEndTime());
        // Adding 3 s treats the booking as over 3 s before its stated end.
        DateTime currentTime = new DateTime().plusSeconds(3);
        if (currentTime.isAfter(endDateTime.toInstant())) {
            // Set before disconnecting so ConnectDeviceRunnable does not reconnect. This block
            // runs on every tick after the end time until the activity finishes.
            disconnectRequested = true;
            if (bleManager != null && bleManager.isConnected()) {
                // Success and failure both lead to a forced booking refresh, so the activity
                // closes whichever way the disconnect ends.
                bleManager.disconnectFromDevice(new SuccessCallback() {
                    @Override
                    public void onRequestCompleted(@NonNull BluetoothDevice device) {
                        fetchBookingsAndFinish();
                    }
                }, new FailCallback() {
                    @Override
                    public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                        fetchBookingsAndFinish();
                    }
                });
            } else {
                fetchBookingsAndFinish();
            }
        }
    }

    // if not connected to charger then start charger scan
    final void ensureChargerConnection () {
        // Returns when already linked to the booked MAC; a link to any other device still triggers
        // a scan.
        if (bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null &&
                bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(booking.getAsset().getBleMac().toUpperCase())) {
            return;
        }
        startScanIfBluetoothOn();
    }

    private void bindViews (){
        bookingIdView = findViewById(R.id.bolt_control_active_booking_id_text_view);
        timeRemainingView = findViewById(R.id.bolt_control_time_remaining_text_view);
        energyDispensedView = findViewById(R.id.bolt_control_energy_dispensed_text_view);
        statusView = findViewById(R.id.bolt_control_status_text_view);
        waitAnimationView = findViewById(R.id.bolt_control_wait_lottie_view);
        chargingAnimationView = findViewById(R.id.bolt_control_charging_lottie_view);
        dischargingAnimationView = findViewById(R.id.bolt_control_discharging_lottie_view);
        progressView = findViewById(R.id.bolt_control_circle_progress_view);
        actionButton = findViewById(R.id.bolt_control_button);
        // A command is sent only when linked to the booked charger and authenticated. Idle or none
        // turns the charger on with the seconds left until the end time, for example 90 minutes
        // left gives 5400. Charging turns it off.
        actionButton.setOnClickListener(view -> {
            if (bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null) {
                if (bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(booking.getAsset().getBleMac().toUpperCase()) && bleManager.isAuthenticationComplete()) {
                    if (chargerPowerState == STATE_IDLE || chargerPowerState == STATE_NONE) {
                        DateTime endTime = ISODateTimeFormat.dateTimeParser().parseDateTime(booking.getEndTime());
                        DateTime currentTime = new DateTime();
                        long timeDiff = endTime.getMillis() - currentTime.getMillis();
                        int timeDiffInSecs = (int) (timeDiff / 1000);
                        bleManager.turnChargerOn(booking.getId(), timeDiffInSecs);
                    } else if (chargerPowerState == STATE_CHARGING) {
                        bleManager.turnChargerOff(booking.getId());
                    }
                }
            }
            // The wait state is shown for one second after every tap, even when no command could
            // be sent.
            actionPending = true;
            waitAnimationView.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.INVISIBLE);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionPending = false;
                    waitAnimationView.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.VISIBLE);

                }
            }, 1000);
        });
        findViewById(R.id.bolt_control_end_booking_button).setOnClickListener(v -> showEndBookingDialog());
        TextView chargerIdTextView = findViewById(R.id.bolt_control_charger_id_text_view);
        String chargerIdText = getString(R.string.charger_id_with_colon) + " " + booking.getAsset().getUID();
        chargerIdTextView.setText(chargerIdText);
        String fullBookingId = booking.getId();
        // Shows the id from index 16 onward: a 24-character id shows its last 8 characters; an id
        // shorter than 16 throws here.
        String bookingIdSubString = fullBookingId.substring(16);
        String bookingIdText = getString(R.string.booking_id_with_colon) + " " + bookingIdSubString;
        bookingIdView.setText(bookingIdText);
        findViewById(R.id.bolt_control_call_owner_button).setOnClickListener(v -> {
            Intent intentCall = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
            intentCall.setData(Uri.parse("tel:" + booking.getAsset().getContact()));
            startActivity(intentCall);
        });
    }

    // Report firmware version to backend
    private void reportFirmwareVersion (String version) {
        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String usertoken = prefs.getString("user_token_key", null);
        if (usertoken == null) {
            return;
        }
        // Both a token and a known charger UID are needed; without either the version is not
        // reported.
        if (bleManager == null || bleManager.getChargerUID() == null) {
            return;
        }
        usertoken = "Bearer " + usertoken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("version", version);
        Gson gson = new Gson();
        String jsonString = gson.toJson(jsonBody);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonString);
        // The version is posted to pingConnected under the charger UID that bleManager reports.
        Call<ResponseBody> call = apiInterface.pingConnected(bleManager.getChargerUID(), BoltSDK.getInstance().getApiKey(), usertoken, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    try {
                        String res = response.body().string();
                        Timber.d("pingConnected: " + res);
                    } catch (Exception e) {
                        Timber.e("pingConnected: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Timber.e("ping failure : " + t.getMessage());
            }
        });

    }

    private void showEndBookingDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.end_booking_dialog);
        dialog.findViewById(R.id.end_booking_yes_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is dismissed before the request starts, so the progress dialog shown
                // by endBooking is not covered.
                endBooking();
            }
        });
        dialog.findViewById(R.id.end_booking_no_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void endBooking() {
        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String usertoken = prefs.getString("user_token_key", null);
        // Without a token or booking nothing happens and no progress dialog appears.
        if (usertoken == null || booking == null) {
            return;
        }
        // The dialog is hidden later by showServerError, by the bookings callback or parser, or by
        // a log-upload success.
        showProgressDialog();
        usertoken = "Bearer " + usertoken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("remarks", "endedByUser");
        Gson gson = new Gson();
        String jsonString = gson.toJson(jsonBody);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonString);
        Call<ResponseBody> call = apiInterface.endBooking(booking.getId(), BoltSDK.getInstance().getApiKey(), usertoken, requestBody);
        // EndBookingCallback sends the end command to the charger, disconnects and refreshes
        // bookings, or shows a server error.
        call.enqueue(new EndBookingCallback(this));
    }

    // Update ui of the activity depending on charger power state, time remaining, bluetooth connection status etc
    final void refreshUi() {
        // Relies on bleManager being non-null, which onCreate ensures before polling begins.
        if (scanActive && !bleManager.isConnected()) {
            statusView.setText(getString(R.string.searching_for_charger));
            actionButton.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.VISIBLE);
            waitAnimationView.setVisibility(View.VISIBLE);
        }
        if (chargerPowerState == STATE_CHARGING) {
            chargingAnimationView.setVisibility(View.VISIBLE);
            dischargingAnimationView.setVisibility(View.INVISIBLE);
        } else if (chargerPowerState == STATE_IDLE) {
            chargingAnimationView.setVisibility(View.INVISIBLE);
            dischargingAnimationView.setVisibility(View.VISIBLE);
        } else {
            chargingAnimationView.setVisibility(View.INVISIBLE);
            dischargingAnimationView.setVisibility(View.INVISIBLE);
        }
        if (bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null &&
                bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(booking.getAsset().getBleMac().toUpperCase())) {
            // The start/stop button appears only after authentication, a non-zero power state and
            // the booking-id sync; until then the connecting message stays up.
            if (bleManager.isAuthenticationComplete() && bleManager.getChargerPowerState() != 0 && chargingStarted) {
                int connectedPowerState = chargerPowerState;
                if (connectedPowerState == STATE_CHARGING) {
                    actionButton.setText(getString(R.string.stop_charging));
                    actionButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.stop_charging_button_filled_background));
                    // While a tap is pending, the label may change but the button stays hidden
                    // until the one-second reset runs.
                    if (!actionPending) {
                        actionButton.setVisibility(View.VISIBLE);
                        waitAnimationView.setVisibility(View.INVISIBLE);
                        statusView.setVisibility(View.INVISIBLE);
                    }
                } else if (connectedPowerState == STATE_IDLE) {
                    actionButton.setText(getString(R.string.start_charging));
                    actionButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.start_charging_button_filled_background));
                    if (!actionPending) {
                        actionButton.setVisibility(View.VISIBLE);
                        waitAnimationView.setVisibility(View.INVISIBLE);
                        statusView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                statusView.setText(getString(R.string.connecting_to_charger));
                actionButton.setVisibility(View.INVISIBLE);
                actionButton.setVisibility(View.INVISIBLE);
                waitAnimationView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.VISIBLE);
            }
        }
        DateTime parsedStartTime = ISODateTimeFormat.dateTimeParser().parseDateTime(booking.getStartTime());
        DateTime parsedEndTime = ISODateTimeFormat.dateTimeParser().parseDateTime(booking.getEndTime());
        DateTime currentTime = new DateTime();
        long timeDiffInMillis = parsedEndTime.getMillis() - parsedStartTime.getMillis();
        long timeLeftInMillis = parsedEndTime.getMillis() - currentTime.getMillis();
        // Share of the booking still left: a 2-hour booking with 30 minutes to go gives 25. After
        // the end it goes negative.
        float timeLeftPercentage = (float) timeLeftInMillis * 100f / timeDiffInMillis;
        long totalSeconds = timeLeftInMillis / 1000;
        // Example: 3725 s left gives 1 hour, 2 minutes and 5 seconds. Hours wrap at 24, so any
        // whole days are dropped.
        int seconds = (int) totalSeconds % 60;
        int minutes = (int) (totalSeconds / 60) % 60;
        int hours = (int) (totalSeconds / 3600) % 24;
        String hourWithSingularPlural = "";
        String minWithSingularPlural = "";
        String secWithSingularPlural = "";
        int strId = R.string.hourSingle;
        // A value of 1 uses the singular resource, above 1 the plural, and 0 or negative adds
        // nothing.
        if (hours > 0) {
            if (hours > 1) {
                strId = R.string.hourPlural;
            }
            hourWithSingularPlural = hours + " " + getString(strId) + " ";
        }
        strId = R.string.minuteSingle;
        if (minutes > 0) {
            if (minutes > 1) {
                strId = R.string.minutePlural;
            }
            minWithSingularPlural = minutes + " " + getString(strId) + " ";
        }
        strId = R.string.secondSingle;
        if (seconds > 0) {
            if (seconds > 1) {
                strId = R.string.secondPlural;
            }
            secWithSingularPlural = seconds + " " + getString(strId) + " ";
        }
        progressView.setValueAnimated(timeLeftPercentage);
        // With hours left, only hours and minutes are shown; seconds appear only under a minute.
        // After the end all parts are empty, so the text is blank.
        if (hours > 0) {
            timeRemainingView.setText(hourWithSingularPlural + minWithSingularPlural);
        } else if (minutes > 0) {
            timeRemainingView.setText(minWithSingularPlural);
        } else {
            timeRemainingView.setText(secWithSingularPlural);
        }
        String currentBookingEnergyConsumptionString = bleManager.getCurrentBookingEnergyConsumptionString();
        // When not connected, the text is cleared and the method returns before the firmware
        // check, so the view keeps its last visibility.
        if (!bleManager.isConnected()) {
            energyDispensedView.setText("");
            return;
        } else {
            try {
                // An unparsable or missing string throws and is swallowed, leaving the last shown
                // value in place.
                String[] energyDispensedExtract = currentBookingEnergyConsumptionString.split(",");
                String currentBookingId = energyDispensedExtract[0];
                float energyDispensed = (float) Long.parseLong(energyDispensedExtract[1]) / 100f / 1000f;
                energyDispensedView.setText(getString(R.string.energy_dispensed) + " : " + String.format("%.3f", energyDispensed) + " kWh");
            } catch (Exception ignored) {
            }
        }
        if (bleManager.getChargerFirmwareVersion() != null && !bleManager.getChargerFirmwareVersion().isEmpty()) {
            Version chargerFwVersion = new Version(bleManager.getChargerFirmwareVersion());
            Version requiredFwVersion = new Version("1.0.0");
            // Energy is shown only for firmware that compares above 1.0.0; unknown firmware hides
            // it.
            if (chargerFwVersion.compareTo(requiredFwVersion) > 0) {
                energyDispensedView.setVisibility(View.VISIBLE);
            } else {
                energyDispensedView.setVisibility(View.INVISIBLE);
            }
        } else {
            energyDispensedView.setVisibility(View.INVISIBLE);
        }
    }

    private void startScanIfBluetoothOn() {
        // With no adapter or Bluetooth off, a message screen is opened. While it holds focus,
        // PollUiRunnable skips its ticks, so it is not opened again every second.
        if (!(BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON)) {
            Intent bluetoothOffIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
            Bundle bluetoothOffBundle = new Bundle();
            bluetoothOffBundle.putString("error_text_message", getString(R.string.please_switch_on_bluetooth));
            bluetoothOffBundle.putInt("error_status", 3);
            bluetoothOffBundle.putString("error_message_button_text_key", getString(R.string.okay));
            bluetoothOffIntent.putExtras(bluetoothOffBundle);
            startActivity(bluetoothOffIntent);
        } else {
            if (!(bleManager != null && bleManager.isConnected() && bleManager.getBluetoothDevice() != null &&
                    bleManager.getBluetoothDevice().getAddress().toUpperCase().equals(booking.getAsset().getBleMac().toUpperCase()))) {
                try {
                    startScan();

                } catch (Exception e) {
                    // If starting the scan throws, any link is dropped and the activity closes.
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
        }
    }

    /**
     * synchronized, so two calls cannot both pass the scanActive check and start two scans.
     */
    private synchronized void startScan() {
        // Without coarse location granted this returns quietly; the next poll tick tries again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!scanActive && !bleManager.isConnected()) {
            // scanActive is set before starting, so later ticks during this scan do not start
            // another one.
            connectAttempted = false;
            scanActive = true;
            leScanner.startScan(scanCallback);
            // The scan stops after 30 s if no match has stopped it; a later tick can start a fresh
            // one.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanActive) {
                        stopScan();
                    }
                }
            }, scanTimeoutMillis);
        }
    }

    final void stopScan() {
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
        // Cleared even without a scanner, so a new scan can start afterwards.
        scanActive = false;
    }

    // Show server error alert
    final void showServerError() {
        // Posted to the UI thread because it is called from Retrofit callbacks.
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
            }
        });
    }

    // fetch bookings and finish this activity afterwards
    final void fetchBookingsAndFinish() {
        // Posted to the UI thread because BLE disconnect callbacks may call it from other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true makes the bookings callback or parser finish the activity, except when no
                // token is stored, because then no request is sent.
                fetchActiveBookings(true);
            }
        });
    }

    private void showProgressDialog() {
        // A new dialog is made only when none is showing, so repeated calls do not stack dialogs;
        // it is not shown while finishing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = null;
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            if (!isFinishing()) progressDialog.show();
        }
    }

    final void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Asks only for fine location. onRequestPermissionsResult calls this again only after a grant,
     * so a denial is not asked again at once.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, locationPermissions[0]) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BoltChargerControlActivity.this, locationPermissions, permissionRequestCode);
        }
    }

    private void fetchActiveBookings (boolean forceFinish) {
        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String usertoken = prefs.getString("user_token_key", null);
        // Without a token no request is sent, so nothing finishes the activity through this path.
        if (usertoken == null) {
            return;
        }
        usertoken = "Bearer " + usertoken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.getUserBookings(BoltSDK.getInstance().getApiKey(), usertoken);
        call.enqueue(new ActiveBookingsCallback(this, forceFinish));
    }

    private void uploadChargingLogs (HashMap<String, String> chargingLogHashMap) {
        // One request per entry, with the key used as the id in the request and the value as the
        // data.
        for (Map.Entry<String, String> pair : chargingLogHashMap.entrySet()) {
            uploadChargingLog(pair);
        }
    }

    private void uploadChargingLog (final Map.Entry pair) {
        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String usertoken = prefs.getString("user_token_key", null);
        if (usertoken == null) {
            return;
        }
        usertoken = "Bearer " + usertoken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject jsonBody = new JsonObject();
        // The value is sent as a string under "data"; the entry goes to the callback so replies
        // can be logged against it.
        jsonBody.addProperty("data", pair.getValue().toString());
        Gson gson = new Gson();
        String jsonString = gson.toJson(jsonBody);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonString);
        Call<ResponseBody> call = apiInterface.uploadChargingLog(pair.getKey().toString(), BoltSDK.getInstance().getApiKey(), usertoken, requestBody);
        call.enqueue(new ChargingLogUploadCallback(this, pair));
    }

    @Override
    public void onHandshakeCompleted(boolean isSuccessful) {
        // Runs only after a successful handshake with a known, non-empty firmware version.
        if (isSuccessful && bleManager != null) {
            if (bleManager.getChargerFirmwareVersion() != null) {
                TextView chargerFirmwareVersionTextView = findViewById(R.id.bolt_control_charger_firmware_text_view);
                String chargerFirmwareVersion = bleManager.getChargerFirmwareVersion();
                if (!TextUtils.isEmpty(chargerFirmwareVersion)) {
                    String chargerFirmwareWithText = getString(R.string.firmware_version_with_colon) + chargerFirmwareVersion;
                    chargerFirmwareVersionTextView.setText(chargerFirmwareWithText);
                    chargerFirmwareVersionTextView.setVisibility(View.VISIBLE);
                    reportFirmwareVersion(chargerFirmwareVersion);
                    Version chargerFwVersion = new Version(chargerFirmwareVersion);
                    Version requiredFwVersion = new Version("2.0.0");
                    if (chargerFwVersion.compareTo(requiredFwVersion) > 0) {
                        // Firmware above 2.0.0 starts the summary sync 3 s later; onSyncComplete
                        // then uploads it and starts the detail sync.
                        uiHandler.postDelayed(() -> bleManager.startChargingSummarySync(this), 3000);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped first so no poll tick runs while the activity is torn down.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
        }
        if (bleManager != null && bleManager.isConnected()) {
            // Set before disconnecting so a queued ConnectDeviceRunnable does not reconnect.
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
        if (uiHandler != null) {
            // Removes the pending scan timeout, the button reset and the delayed sync starts so
            // none runs after destroy.
            uiHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (bleManager != null && bleManager.isConnected()) {
            // Same teardown as onDestroy before leaving, so the charger link is dropped as soon as
            // the user backs out.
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
        // Cleared so connections are allowed again after a pause that may have set it.
        disconnectRequested = false;
        // false refreshes the stored active bookings without closing the activity.
        fetchActiveBookings(false);
        requestLocationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests again only after a grant, which then finds the permission held and does
        // nothing.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }
    }
    
    @Override
    public void onSyncComplete(boolean isSuccessful, String message) {
        Timber.d("message:"+message);
        if (bleManager != null) {
            // The detail sync's completion only uploads its logs and ends the chain.
            if (message.equals("charging_detail_sync_complete")) {
                HashMap<String, String> chargingDetailHashMap = bleManager.getChargingDetailHashMap();
                if (chargingDetailHashMap == null || chargingDetailHashMap.isEmpty()) {
                   return;
                }
                for (Map.Entry<String, String> entry : chargingDetailHashMap.entrySet()) {
                }
               uploadChargingLogs(chargingDetailHashMap);
            }
            else if (message.equals("charging_summary_sync_complete")) {
                HashMap<String, String> chargingSummaryHashMap = bleManager.getChargingSummaryHashMap();
                // An empty or null summary returns early, so the detail sync is not started.
                if (chargingSummaryHashMap == null || chargingSummaryHashMap.isEmpty()) {
                    return;
                }
                for (Map.Entry<String, String> entry : chargingSummaryHashMap.entrySet()) {
                }
                uploadChargingLogs(chargingSummaryHashMap);
                // The detail sync starts 1 s after the summary logs are queued; its completion
                // comes back through this method.
                uiHandler.postDelayed(() -> bleManager.startChargingDetailSync(BoltChargerControlActivity.this), 1000);
            }
        }
    }
}
