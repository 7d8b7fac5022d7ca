/*
 * The activity runs one charger registration. onCreate shows the first step, fetches the charger
 * models and starts a one-second connectionCheck loop on the main handler. connectionCheck and
 * scanCallback share bleStatus, scanInProgress and otherChargers as a small state machine: the
 * loop starts the scan, a matching scan result moves the state to connecting, and the loop's UID
 * check moves it to connected or back to searching. The step fragments call back into the public
 * load and register methods, and makeRegisterChargerCall reads bleStatus to decide whether BLE
 * details and a fresh key go into the request. onDestroy stops the loop, the scan and any
 * connection.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selviLix.android.R;
import com.selviLix.android.fragments.BoltEnterChargerDetailsFragment;
import com.selviLix.android.fragments.BoltFindAndConnectToChargerFragment;
import com.selviLix.android.fragments.BoltSetChargerLocationFragment;
import com.selviLix.android.jsonStructures.Product;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.selviLix.android.utilities.ble.BoltBleManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers the charger whose UID was scanned (extra "charger_uid_key") in three steps, one fragment
 * each: find and connect to it over BLE, set its location on the map, enter its details. The
 * charger models are fetched on open; the details step's submit button sends the register call.
 * The BLE step scans for "BOLT_" + 12 chars, connects with the factory key and keeps the charger
 * whose UID reads back as the scanned one; once registered with a new key, the charger is
 * activated with that key.
 */
public class BoltRegisterChargerActivity extends BoltBaseActivity {

    /**
     * These are the values of bleStatus. SEARCHING is the only state in which a scan is started or
     * a scan result is acted on.
     */
    public static final int SETUP_BLE_STATUS_SEARCHING = 0;
    public static final int SETUP_BLE_STATUS_CONNECTING = 1;
    public static final int SETUP_BLE_STATUS_CONNECTED = 2;

    /**
     * Filled by fetchChargerModels, which runs once from onCreate; entries are appended and never
     * cleared.
     */
    public ArrayList<Product> mProductList = new ArrayList<>();
    /**
     * Stays null until it is set from outside this class, and while it is null the register call
     * carries no latitude or longitude.
     */
    public LatLng mChargerLatLng;

    String chargerUid;
    /**
     * Written by connectionCheck and scanCallback. makeRegisterChargerCall adds the BLE fields and
     * a key only when the value is CONNECTED.
     */
    int bleStatus = SETUP_BLE_STATUS_SEARCHING;

    private View submitButton;
    private ProgressDialog progressDialog;

    private BoltBleManager bleManager;
    private BluetoothLeScannerCompat bleScanner;
    private Handler mainHandler;
    /**
     * Stops a second scan from starting while one is already running; only stopScan clears it.
     */
    private boolean scanInProgress;
    /**
     * Holds the Base64 form of the key sent in the latest register call, so the reply can hand the
     * same bytes to activateCharger. It is null when that call carried no key.
     */
    private String chargerKey;
    /** Chargers whose UID read back as another one. */
    private final HashSet<String> otherChargers = new HashSet<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_register_charger_activity);
        initialiseAnalytics(getApplicationContext());

        // Without the scanned UID there is nothing to register, so the activity closes before any
        // view, handler or BLE object is created.
        chargerUid = getIntent().getStringExtra("charger_uid_key");
        if (chargerUid == null) {
            finish();
            return;
        }

        submitButton = findViewById(R.id.bolt_register_charger_submit_button);
        // Only the details step has registerCharger, so a click while another step is showing does
        // nothing.
        submitButton.setOnClickListener(v -> {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bolt_register_charger_fragment_container);
            if (fragment instanceof BoltEnterChargerDetailsFragment) {
                ((BoltEnterChargerDetailsFragment) fragment).registerCharger();
            }
        });

        showFragment(new BoltFindAndConnectToChargerFragment());
        fetchChargerModels();

        mainHandler = new Handler(getMainLooper());
        bleManager = new BoltBleManager(this);
        bleScanner = BluetoothLeScannerCompat.getScanner();
        // The first check runs right after onCreate. Each run posts itself again one second later
        // until onDestroy removes it.
        mainHandler.post(connectionCheck);
    }

    @Override
    protected void onDestroy() {
        // mainHandler is still null when onCreate returned early for a missing UID. bleManager and
        // the scanner are then null too, so all BLE cleanup is skipped.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(connectionCheck);
            stopScan();
            if (bleManager.isConnected()) {
                bleManager.disconnectFromDevice(null, null);
            }
        }
        hideProgressDialog();
        super.onDestroy();
    }

    /**
     * Every second: scans while not connected, and once the charger's UID has been read checks it
     * against the scanned one (another charger is left and skipped from then on).
     */
    private final Runnable connectionCheck = new Runnable() {
        @Override
        public void run() {
            if (!bleManager.isConnected()) {
                // A dropped link, or a connect attempt whose GATT state fell back to disconnected,
                // returns to searching. A connect that is still in progress is left alone, so no
                // scan starts meanwhile.
                if (bleStatus == SETUP_BLE_STATUS_CONNECTED || (bleStatus == SETUP_BLE_STATUS_CONNECTING && bleManager.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED)) {
                    bleStatus = SETUP_BLE_STATUS_SEARCHING;
                }
                if (bleStatus == SETUP_BLE_STATUS_SEARCHING) {
                    startScan();
                }
            } else if (bleManager.isAuthenticationComplete() && !bleManager.getChargerUID().isEmpty()) {
                // This is reached only after authentication with a non-empty UID. A match sets
                // CONNECTED, which the register call needs. A mismatch puts the MAC in
                // otherChargers so scanCallback skips it from then on, then disconnects and
                // searches again.
                if (bleManager.getChargerUID().equals(chargerUid)) {
                    bleStatus = SETUP_BLE_STATUS_CONNECTED;
                } else {
                    otherChargers.add(bleManager.getBluetoothDevice().getAddress());
                    bleManager.disconnectFromDevice(null, null);
                    bleStatus = SETUP_BLE_STATUS_SEARCHING;
                }
            }
            mainHandler.postDelayed(this, 1000);
        }
    };

    private void startScan() {
        // With no adapter, or with Bluetooth off, nothing starts; the next one-second tick tries
        // again.
        if (scanInProgress || BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }
        scanInProgress = true;
        bleScanner.startScan(scanCallback);
    }

    private void stopScan() {
        if (scanInProgress) {
            bleScanner.stopScan(scanCallback);
            scanInProgress = false;
        }
    }

    /**
     * The first unchecked "BOLT_" + 12 chars device is connected with the factory key (a new
     * charger is not activated yet).
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getName();
            // 17 is 5 for "BOLT_" plus 12. Results can still arrive after stopScan, so anything
            // reported outside SEARCHING is ignored too.
            if (name == null || !name.startsWith("BOLT_") || name.length() != 17
                    || otherChargers.contains(result.getDevice().getAddress()) || bleStatus != SETUP_BLE_STATUS_SEARCHING) {
                return;
            }
            // The scan stops and the state moves to CONNECTING before the connect, so no second
            // device is picked while this one is being tried.
            stopScan();
            bleStatus = SETUP_BLE_STATUS_CONNECTING;
            bleManager.connectToDevice(result.getDevice().getAddress(), null);
        }
    };

    public int getBleStatus() {
        return bleStatus;
    }

    public void loadSelectChargerLocationFragment() {
        showFragment(new BoltSetChargerLocationFragment());
    }

    public void loadEnterChargerDetailsFragment() {
        showFragment(new BoltEnterChargerDetailsFragment());
    }

    private void showFragment(Fragment fragment) {
        // The fragment is replaced without a back-stack entry, and the submit button shows only
        // with the details step.
        submitButton.setVisibility(fragment instanceof BoltEnterChargerDetailsFragment ? View.VISIBLE : View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.bolt_register_charger_fragment_container, fragment)
                .commit();
    }

    private String bearerToken() {
        // Returns null when no user token is stored, and both API calls here then return without
        // sending anything.
        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = prefs.getString("user_token_key", null);
        return userToken == null ? null : "Bearer " + userToken;
    }

    /**
     * Fills mProductList from "data" of the charger-models call.
     */
    private void fetchChargerModels() {
        String token = bearerToken();
        if (token == null) return;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getChargerModels(BoltSDK.getInstance().getApiKey(), token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // response.body() is null for a non-2xx reply, so that case lands in the catch
                    // and shows the server error. A missing or non-array "data" ends the same way.
                    JsonObject root = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    for (JsonElement e : root.getAsJsonArray("data")) {
                        mProductList.add(new Gson().fromJson(e, Product.class));
                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.server_error), 2);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showMessage(getString(R.string.server_error), 2);
            }
        });
    }

    /**
     * Sends the details the last step collected, with the scanned UID and the chosen location.
     */
    public void makeRegisterChargerCall(JsonObject registerCharger) {
        String token = bearerToken();
        if (token == null) return;
        registerCharger.addProperty("UID", chargerUid);
        // Cleared first, so a key from an earlier attempt is never activated when this attempt
        // runs without a connected charger.
        chargerKey = null;
        if (bleStatus == SETUP_BLE_STATUS_CONNECTED) {
            // 16 random bytes become 24 Base64 characters; NO_WRAP keeps any line break out of the
            // JSON value.
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            chargerKey = Base64.encodeToString(key, Base64.NO_WRAP);
            registerCharger.addProperty("bleMac", bleManager.getBluetoothDevice().getAddress());
            registerCharger.addProperty("bleName", bleManager.getBluetoothDevice().getName());
            registerCharger.addProperty("firmware", bleManager.getChargerFirmwareVersion());
            registerCharger.addProperty("key", chargerKey);
        }
        if (mChargerLatLng != null) {
            // The coordinates are sent as decimal strings, not as JSON numbers.
            registerCharger.addProperty("latitude", String.valueOf(mChargerLatLng.latitude));
            registerCharger.addProperty("longitude", String.valueOf(mChargerLatLng.longitude));
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), registerCharger.toString());

        // Shown before the call is enqueued, and both callbacks hide it first.
        showProgressDialog();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.registerCharger(BoltSDK.getInstance().getApiKey(), getString(R.string.cf_stage), token, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgressDialog();
                // The outcome is the body's "status" (a refusal also comes as HTTP 200); a body
                // that does not read (none for other HTTP codes) is the server error.
                JsonObject reply;
                try {
                    reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
                } catch (Exception e) {
                    showMessage(getString(R.string.server_error), 2);
                    return;
                }
                // A reply without "status" counts as 0, which falls into the refusal branch.
                int status = reply.has("status") ? reply.get("status").getAsInt() : 0;
                if (status != 200 && status != 201) {
                    // Refused: the server's message, and the charger keeps its key.
                    showMessage(reply.has("message") ? reply.get("message").getAsString() : getString(R.string.server_error), 2);
                } else if (chargerKey != null) {
                    // The charger takes the key the server now holds for it.
                    bleManager.activateCharger(Base64.decode(chargerKey, Base64.NO_WRAP), chargerUid, activated -> {
                        // The activity finishes after the message whether or not activation
                        // worked.
                        showMessage(getString(activated ? R.string.success : R.string.error), activated ? 0 : 2);
                        finish();
                    });
                } else {
                    showMessage(getString(R.string.success), 0);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgressDialog();
                showMessage(getString(R.string.server_error), 2);
            }
        });
    }

    /**
     * Opens GenericMessageActivity over this one, with 2000 as the show time. This class passes
     * status 0 for success and 2 for errors.
     */
    private void showMessage(String message, int status) {
        Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("error_text_message", message);
        bundle.putInt("error_status", status);
        bundle.putInt("error_message_show_time", 2000);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showProgressDialog() {
        // Not cancelable, so the user cannot dismiss it while the request runs. Each call makes a
        // new dialog, and the field keeps only the latest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // Null until the first register call, for example when onDestroy runs before any request
        // was made.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
