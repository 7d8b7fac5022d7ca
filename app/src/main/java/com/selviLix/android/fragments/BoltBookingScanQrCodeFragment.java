/*
 * Lets the user book a charger by scanning its QR code or typing its ID, then finding it over
 * Bluetooth before opening the booking screen. A scanned or typed UID goes to fetchCharger, whose
 * reply passes through ChargerFetchCallback and ChargerValidationRunnable, which store the charger
 * in the shared charger field and call checkBluetoothState. That starts a BLE scan in the host
 * BoltMainActivity, whose results come back as event-bus messages to onEventBusMessage. A found
 * device matching the charger's BLE MAC opens BoltBookChargerActivity; a scan stop without a match
 * shows an error with an OK button that restores scanning.
 */
package com.selviLix.android.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.selviLix.android.activities.BoltBookChargerActivity;
import com.selviLix.android.activities.BoltMainActivity;
import com.selviLix.android.events.EventBusMessage;
import com.selviLix.android.jsonStructures.Charger;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import timber.log.Timber;

import static android.content.Context.MODE_PRIVATE;

public class BoltBookingScanQrCodeFragment extends BoltBaseFragment implements ZXingScannerView.ResultHandler {

    private View rootView;
    private ZXingScannerView scannerView;
    private LottieAnimationView animationView;
    private Button okButton, connectButton;
    private LinearLayout chargerIdLayout;
    private TextView messageTextView, orTextView;
    private EditText chargerIdEditText;
    private Button submitButton;

    /**
     * connectViaChargerId becomes true once the user opens manual ID entry. From then on, error
     * screens hide the ID layout and OK brings it back, instead of hiding and restoring the
     * connect button.
     */
    private boolean flashOn = false, connectViaChargerId = false;
    private String[] cameraPermissions = { Manifest.permission.CAMERA };
    /**
     * tabState is written only by the tab-change event, and handleResult looks up a charger only
     * while it is 1.
     */
    private int cameraPermissionRequestCode = 300, tabState;
    private final String availableStatus = "AVAILABLE";
    /**
     * Static, so every instance of this fragment shares it. It is cleared when a BLE scan starts
     * and set when the matching device is found, so a later scan-stop message shows no error.
     */
    private static boolean scanCompleted = false;
    /**
     * Package-visible so ChargerFetchCallback can store the fetched charger here. While it is
     * null, device-found and scan-stop events are ignored; it is cleared before each fetch and on
     * resume.
     */
    Charger charger;

    private int bluetoothRequestCode = 201;
    /**
     * Holds the last submitted ID including its prefix; a non-empty value means the ID field is
     * cleared when the entry UI is shown again.
     */
    private String chargerUid = null;

    /**
     * Binds the views and wires the three buttons, so it must run after rootView is inflated, as
     * onCreateView does.
     */
    private void initViews() {

        // Programmatically initialize the scanner view and layout //
        scannerView = (ZXingScannerView) rootView.findViewById(R.id.bolt_scan_qr_code_to_book_scanner_view);
        chargerIdLayout = (LinearLayout) rootView.findViewById(R.id.bolt_scan_connect_via_charger_id_linear_layout);
        submitButton = (Button) rootView.findViewById(R.id.bolt_submit_charger_id_button);

        okButton = (Button) rootView.findViewById(R.id.bolt_scan_qr_code_to_book_ok_button);
        connectButton = (Button) rootView.findViewById(R.id.bolt_scan_connect_via_charger_id_button);
        orTextView = (TextView) rootView.findViewById(R.id.bolt_scan_qr_code_or_text_view);
        messageTextView = (TextView) rootView.findViewById(R.id.bolt_scan_qr_code_to_book_message_text_view);
        animationView = (LottieAnimationView) rootView.findViewById(R.id.bolt_scan_qr_code_to_book_lottie_view);
        chargerIdEditText = (EditText) rootView.findViewById(R.id.bolt_scan_enter_charger_id_edit_text);

        // Only QR codes are decoded, because the format list holds only that type.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        scannerView.setAspectTolerance(0.5f);
        scannerView.setFormats(formats);
        scannerView.setAutoFocus(true);

        // OK is shown only by the error and Bluetooth-off states. It restores the scanning UI,
        // puts back whichever manual-entry control was in use, replays the scan animation without
        // the padding added for messages, and restarts the camera.
        okButton.setOnClickListener(v -> {
            okButton.setVisibility(View.GONE);
            messageTextView.setText(getString(R.string.scan_qr_code_on_poster));
            orTextView.setVisibility(View.VISIBLE);
            if (!connectViaChargerId) connectButton.setVisibility(View.VISIBLE);
            else {
                chargerIdLayout.setVisibility(View.VISIBLE);
                if (chargerUid != null && !chargerUid.equals(""))
                    chargerIdEditText.getText().clear();
            }

            animationView.setPadding(dipsToPixels(0), dipsToPixels(0), dipsToPixels(0), dipsToPixels(0));
            animationView.setAnimation(R.raw.ic_scan_qr);
            animationView.setProgress(0);
            animationView.playAnimation();
            startScanning();
        });


        // Manual entry stays on for this view: connectViaChargerId is never set back to false, so
        // later state changes toggle the ID layout rather than this button.
        connectButton.setOnClickListener(v -> {
            connectButton.setVisibility(View.GONE);
            chargerIdLayout.setVisibility(View.VISIBLE);
            connectViaChargerId = true;
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ID is a prefix string resource plus the trimmed, upper-cased input. The
                // length check applies to this whole string, so the accepted input lengths are 11
                // or 13 minus the prefix length.
                chargerUid = getString(R.string.bolt_charger_id_fixed_string) + chargerIdEditText.getText().toString().trim().toUpperCase();
                if (chargerUid.length() != 11 && chargerUid.length() != 13) {
                    Toast.makeText(getActivity(), "Charger ID must be either 6 or 8 digits long", Toast.LENGTH_SHORT).show();
                    return;
                }
                fetchCharger(chargerUid);
            }
        });
    }

    /**
     * Runs on the UI thread. If the camera permission is missing it asks for it and does not start
     * the camera. onRequestPermissionsResult calls this again once it is granted.
     */
    private void startScanning() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment can detach between posting this runnable and
                // running it.
                if (getActivity() == null) return;
                int cameraPermissionGranted = ActivityCompat.checkSelfPermission(getActivity(), cameraPermissions[0]);
                if (cameraPermissionGranted != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(cameraPermissions, cameraPermissionRequestCode);
                }else {
                    scannerView.setResultHandler(BoltBookingScanQrCodeFragment.this);
                    scannerView.startCamera();
                }
            }
        });
    }


    /**
     * Used from onResume: it restarts the camera only when permission is already granted and never
     * prompts, leaving prompting to startScanning. When the activity is gone the check is skipped.
     */
    private void resumeCamera() {
        if (getActivity() != null) {
            int cameraPermissionGranted = ActivityCompat.checkSelfPermission(getActivity(), cameraPermissions[0]);
            if (cameraPermissionGranted != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        scannerView.setResultHandler(BoltBookingScanQrCodeFragment.this);
        scannerView.startCamera();
    }

    /**
     * Starts the asynchronous lookup of a charger by UID. It returns without any message when
     * detached, when the UID is empty or when no user token is stored. Otherwise the progress
     * dialog stays up until checkBluetoothState or showErrorMessage hides it.
     */
    private void fetchCharger(String chargerUID) {
        // Cleared first so BLE events for a previously fetched charger are ignored while this
        // lookup runs.
        charger = null;
        if (getActivity() == null) return;
        if (chargerUID == null || chargerUID.isEmpty()) return;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userPrefs", MODE_PRIVATE);
        String userToken = sharedPreferences.getString("user_token_key", null);
        if (userToken == null) return;

        showProgressDialog();
        String token = "Bearer " + userToken;
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> getChargerByIdCall = apiService.getChargerById(chargerUID, BoltSDK.getInstance().getApiKey(), token);
        getChargerByIdCall.enqueue(new ChargerFetchCallback(this));
    }

    /**
     * The utilityPrefs flag keeps repeated device-found events from launching the booking activity
     * more than once; onResume resets it to false.
     */
    private void openBookingActivity(Charger charger) {
        if (getActivity() == null) return;
        SharedPreferences prefs = getActivity().getSharedPreferences("utilityPrefs", MODE_PRIVATE);
        boolean bookActivityLaunched = prefs.getBoolean("bolt_book_activity_launched", false);
        if (!bookActivityLaunched){
            prefs.edit().putBoolean("bolt_book_activity_launched", true).apply();
            Intent intent = new Intent(getActivity(), BoltBookChargerActivity.class);
            intent.putExtra("charger_uid_key", charger.getUID());
            startActivity(intent);
        }
    }

    private void setFlashOn(boolean flashOn) {
        scannerView.setFlash(flashOn);
    }

    /**
     * Reads the flash state back from the scanner view rather than trusting flashOn, then sets the
     * matching icon. It rebinds the click listener each time, so every tap toggles the flash and
     * refreshes the icon again.
     */
    private void updateFlashToggle() {
        if (getActivity() == null) return;
        flashOn = scannerView.getFlash();
        int resource = flashOn ? R.drawable.turn_flash_off_background : R.drawable.turn_flash_on_background;
        rootView.findViewById(R.id.bolt_scan_qr_code_to_book_toggle_flash_image_view).setBackground(ContextCompat.getDrawable(getActivity(), resource));
        rootView.findViewById(R.id.bolt_scan_qr_code_to_book_toggle_flash_image_view).setOnClickListener(v -> {
            setFlashOn(!flashOn);
            updateFlashToggle();
        });
    }


    // this method starts a BLE scan, or switches the views when BLE is turned off //
    final void checkBluetoothState() {
        // Package-visible for ChargerValidationRunnable, which calls it on the UI thread once the
        // charger passes validation; it first hides the dialog shown by fetchCharger.
        if (getActivity() == null) return;
        hideProgressDialog();

        // A missing adapter counts as off. The message shown then offers OK, which restarts the QR
        // flow rather than retrying Bluetooth.
        if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
            okButton.setVisibility(View.VISIBLE);
            orTextView.setVisibility(View.GONE);
            if (connectViaChargerId) chargerIdLayout.setVisibility(View.GONE);
            else connectButton.setVisibility(View.GONE);
            messageTextView.setText(getString(R.string.please_switch_on_bluetooth));
            animationView.setPadding(dipsToPixels(20), dipsToPixels(20), dipsToPixels(20), dipsToPixels(20));
            animationView.setAnimation(R.raw.ic_generic_message_information);
            animationView.setProgress(0);
            animationView.playAnimation();
        }
        else {
            // Any exception while starting the scan, including a failed cast of the host activity,
            // is shown as a locate error.
            try {
                startBleScan();
            }catch (Exception ex){
                showErrorMessage(getString(R.string.unable_to_locate_charger));
            }
        }
    }


    private void startBleScan() {
        if (getActivity() == null) return;
        showProgressDialog();
        // Reset before scanning so the scan-stop handler treats this scan as unfinished until the
        // device is found.
        scanCompleted = false;
        ((BoltMainActivity) getActivity()).startScan();
    }

    /**
     * Both dialog helpers cast the host to BoltMainActivity, which owns the dialog.
     */
    private void showProgressDialog() {
        if (getActivity() == null) return;
        ((BoltMainActivity) getActivity()).showProgressDialog();
    }

    private void hideProgressDialog() {
        if (getActivity() == null) return;
        ((BoltMainActivity) getActivity()).hideProgressDialog();
    }

    /**
     * Package-visible for the fetch callback and the validation runnable. It posts to the UI
     * thread because it is also reached from the Timer thread in onEventBusMessage. It uses the
     * same layout as the Bluetooth-off state but plays the error animation.
     */
    void showErrorMessage(String errorMessage) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                okButton.setVisibility(View.VISIBLE);
                orTextView.setVisibility(View.GONE);
                if (connectViaChargerId) chargerIdLayout.setVisibility(View.GONE);
                else connectButton.setVisibility(View.GONE);
                messageTextView.setText(errorMessage);
                animationView.setPadding(dipsToPixels(20), dipsToPixels(20), dipsToPixels(20), dipsToPixels(20));
                animationView.setAnimation(R.raw.ic_generic_message_error);
                animationView.setProgress(0);
                animationView.playAnimation();
            }
        });
    }


    /**
     * Rounds to the nearest pixel: at density 1.5, 7 dips gives 10.5 + 0.5 = 11.
     */
    private int dipsToPixels(float dips){
        float density = getResources().getDisplayMetrics().density;
        return (int) (dips * density + 0.5f);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bolt_scan_qr_code_to_book_fragment, container, false);
        initViews();
        initialiseAnalytics(getActivity());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera restarts only if permission is already granted.
        resumeCamera();
        charger = null;
        if (chargerUid != null && !chargerUid.equals(""))
            chargerIdEditText.getText().clear();
        if (getActivity() == null) return;
        // Resetting the launch flag lets a new booking activity open after returning to this
        // fragment.
        getActivity().getSharedPreferences("utilityPrefs", MODE_PRIVATE).edit().putBoolean("bolt_book_activity_launched", false).apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause, and onResume restarts it.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Timber.v(rawResult.getText(), new Object[0]); // Prints scan results
        Timber.v(rawResult.getBarcodeFormat().toString(), new Object[0]); // Prints the scan format (qrcode, pdf417 etc.)
        // The decoded text is used directly as the charger UID, without the prefix or length check
        // of the manual path. In any tab state other than 1, startScanning re-registers the
        // handler and restarts the camera.
        if (tabState == 1) {
            Toast.makeText(getActivity(), getString(R.string.data_read_successfully), Toast.LENGTH_LONG).show();
            fetchCharger(rawResult.getText());
        } else {
            startScanning();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Asks again only after a grant; a denial leaves the camera off.
        if (requestCode == cameraPermissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startScanning();
    }

    @Subscribe
    public void onEventBusMessage(EventBusMessage eventBusMessage) {
        // Each message carries a tag and a value separated by a fixed delimiter, and the value is
        // the second element of the split.
        if (eventBusMessage.message.contains("gen_event_tab_change")) {
            // Entering tab 1 refreshes the flash icon and starts the camera, while any other value
            // turns the flash off. A value that is not an integer makes parseInt throw.
            tabState = Integer.parseInt(eventBusMessage.message.split("-1del-1m-1ter")[1]);
            if (tabState == 1) {
                updateFlashToggle();
                startScanning();
            }
            else {
                setFlashOn(false);
            }
        } else if (eventBusMessage.message.contains("ble_event_device_found")) {
            // Ignored until a charger has been fetched. The received address, trimmed, must equal
            // the charger's BLE MAC, ignoring case.
            if (charger == null) return;
            String deviceAddress = eventBusMessage.message.split("-1del-1m-1ter")[1];
            if (deviceAddress == null) return;
            if (!deviceAddress.trim().toUpperCase().equals(charger.getBleMac().toUpperCase())) return;
            if (getActivity() == null) return;

            // Charger has been found //
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set before anything else so a scan-stop message arriving after this match
                    // shows no error.
                    scanCompleted = true;
                    hideProgressDialog();
                    if (getActivity() == null) return;

                    // if it is a private charger not owned by the user, show an error //
                    HashSet<String> ownedChargerIdHashSet;
                    // This repeats ChargerValidationRunnable's private-use rule at discovery time.
                    // A null owned set skips it.
                    ownedChargerIdHashSet = ((BoltMainActivity) getActivity()).getOwnedChargerIdHashSet();
                    if (ownedChargerIdHashSet != null && !ownedChargerIdHashSet.contains(charger.getUID()))  {
                        if (charger.getUsageType() != null && charger.getUsageType().equals("PRIVATE")) {
                            showErrorMessage(getString(R.string.charger_marked_for_private_use));
                            return;
                        }
                    }
                    openBookingActivity(charger);
                }
            });
        } else if (eventBusMessage.message.equals("ble_event_scan_stop")) {
            // A scan stop after a match, or with no charger fetched, needs no message.
            if (scanCompleted || charger == null) return; // if the charger has already been found return
            // The 2000 ms delay lets the host start another scan first, and the error shows only
            // if no scan is running after it. The task cancels its timer after its single run so
            // the timer thread ends.
            Timer timer = new Timer(); // after 2 seconds, if no scan is in progress, show an error message
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (getActivity() == null) return;
                    if (!((BoltMainActivity) getActivity()).isBleScanInProgress()) {
                        showErrorMessage(getString(R.string.unable_to_locate_charger));
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events arrive only while the
        // fragment is started. The isRegistered guard avoids EventBus rejecting a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
