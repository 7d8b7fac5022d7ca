/*
 * Shows a charger product fetched from the server, lets the user choose a quantity and a delivery
 * spot on a map, takes a UPI payment and then submits the order. onCreate prepares the map and
 * starts the model fetch; ChargerModelsCallback fills products and only then, through
 * ViewSetupRunnable on the UI thread, setupViews wires the buttons, because that method reads
 * products.get(0). A place-order tap checks phone and address, then startUpiPayment opens the
 * payment app with this activity as listener, and onTransactionCompleted calls placeOrder only
 * when the status is SUCCESS. All these steps share one progress dialog field: fetch, payment and
 * order each show it, and each result path hides it. The map being ready starts the location
 * permission check, and the camera idle listener keeps selectedLocation up to date for the order.
 */
package com.selviLix.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Product;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.shreyaspatil.easyupipayment.EasyUpiPayment;
import com.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import com.shreyaspatil.easyupipayment.model.PaymentApp;
import com.shreyaspatil.easyupipayment.model.TransactionDetails;
import com.shreyaspatil.easyupipayment.model.TransactionStatus;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Activity for displaying BOLT charger details & providing options to buy charger by filling order form
 * Bolt charger details are received from BOLT server
 */
public class BoltBuyChargerActivity extends BoltBaseActivity
        implements OnMapReadyCallback, PaymentStatusListener {

    /**
     * Kept between 1 and 10 by the plus and minus handlers, and read by getTotalCost and
     * placeOrder.
     */
    private int quantity = 1;
    private TextView costTextView;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Only fine location is requested, and index 0 is what checkLocationPermission and
     * enableMyLocation test.
     */
    private String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Matched in onRequestPermissionsResult so that only a result for this request re-runs the
     * permission check.
     */
    private int requestCode = 200;
    /**
     * Set by the camera idle listener added in enableMyLocation. It stays null until location is
     * enabled and the camera has settled once, and in that case placeOrder uses the current camera
     * target instead.
     */
    private LatLng selectedLocation = null;
    private Button plusButton;
    private Button minusButton;
    private Button quantityButton;
    private Button placeOrderButton;
    private Button pastOrderButton;
    private TextView itemTotalTextView;
    /**
     * Price of one charger, so the total is quantity * 3000; for example, 3 units cost 9000.
     */
    private final int unitPrice = 3000;
    /**
     * Filled by ChargerModelsCallback before setupViews runs; setupViews and placeOrder use only
     * the first entry.
     */
    ArrayList<Product> products;
    private ProgressDialog progressDialog;
    /**
     * Kept as a field so the payment object stays referenced while the external payment app runs
     * and reports back to this listener.
     */
    private EasyUpiPayment payment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_buy_charger_activity);
        initialiseAnalytics(getApplicationContext());
        // The MapView is created here with the saved state so the lifecycle calls forwarded below
        // reach a created view. The fetch starts last, and the views are wired only after its
        // response arrives.
        initMapView(savedInstanceState);
        fetchChargerModels();
    }

    /**
     * shows progress dialog
     */
    public void showProgressDialog() {
        // Returning early stops a second dialog being stacked on one already showing; otherwise a
        // new dialog is built each time.
        if (progressDialog != null && progressDialog.isShowing()) return;
        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Not showing the dialog while the activity is finishing keeps a window from being
        // attached to an activity that is going away.
        if (!this.isFinishing())
            progressDialog.show();
    }

    /**
     * hides progress dialog
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the reference lets showProgressDialog build a fresh dialog next time.
            progressDialog = null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the permission check, because enableMyLocation does nothing while the map
        // is null and the camera move in moveToLastLocation uses this map.
        this.googleMap = googleMap;
        checkLocationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this request code runs the check again, which then enables location and
        // moves the camera; after a denial the map has no location layer.
        if (requestCode == this.requestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapView needs each activity lifecycle event passed on so it can draw, pause and free its
        // resources; the overrides below do the same for every stage.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onTransactionCancelled() {
        // Goes through runOnUiThread because it hides the dialog and starts an activity. A
        // cancelled payment shows the payment-failed message and no order is sent.
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(BoltBuyChargerActivity.this, GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.payment_failed));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 3000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onTransactionCompleted(@NotNull final TransactionDetails transactionDetails) {
        Timber.d("TransactionDetails" + transactionDetails.toString());
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                // Only SUCCESS leads to an order; any other status shows the same payment-failed
                // message that a cancel does.
                if (transactionDetails.getTransactionStatus() == TransactionStatus.SUCCESS) {
                    // The transaction details, as text, become the last part of the order remarks.
                    placeOrder(transactionDetails.toString());
                } else {
                    Intent intent = new Intent(BoltBuyChargerActivity.this, GenericMessageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("error_text_message", getString(R.string.payment_failed));
                    bundle.putInt("error_status", 2);
                    bundle.putInt("error_message_show_time", 3000);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sets up all the views
     */
    final void setupViews() {
        findViewById(R.id.bolt_buy_charger_list_back_button_image_view)
                .setOnClickListener(view -> {
                    finish();
                });
        plusButton = findViewById(R.id.bolt_buy_charger_plus_button);
        minusButton = findViewById(R.id.bolt_buy_charger_minus_button);
        quantityButton = findViewById(R.id.bolt_buy_charger_quantity_value_button);
        placeOrderButton = findViewById(R.id.bolt_buy_charger_place_order_button);
        pastOrderButton = findViewById(R.id.bolt_buy_charger_past_order_button);
        costTextView = findViewById(R.id.bolt_buy_charger_cost_text_view);
        itemTotalTextView = findViewById(R.id.bolt_buy_item_total_text_view);
        // The initial texts show quantity 1: the label "1", a cost of 3000 and the item total with
        // the rupee prefix.
        quantityButton.setText(String.valueOf(quantity));
        costTextView.setText(String.valueOf(getTotalCost()));
        itemTotalTextView.setText(getString(R.string.rupee) + String.valueOf(quantity * unitPrice));
        plusButton.setOnClickListener((view) -> {
            // Capped at 10: a tap at 10 keeps 10 and shows 30000 again.
            quantity = Math.min(quantity + 1, 10);
            quantityButton.setText(String.valueOf(quantity));
            costTextView.setText(String.valueOf(getTotalCost()));
            itemTotalTextView.setText(getString(R.string.rupee) + String.valueOf(quantity * unitPrice));
        });
        minusButton.setOnClickListener((view) -> {
            // Never goes below 1, so the cost shown is never less than 3000.
            quantity = Math.max(quantity - 1, 1);
            quantityButton.setText(String.valueOf(quantity));
            costTextView.setText(String.valueOf(getTotalCost()));
            itemTotalTextView.setText(getString(R.string.rupee) + String.valueOf(quantity * unitPrice));
        });
        placeOrderButton.setOnClickListener((view) -> {
            EditText phone = findViewById(R.id.bolt_buy_charger_phone_edit_text);
            EditText address = findViewById(R.id.bolt_buy_charger_address_edit_text);
            String phoneNumber = phone.getText().toString();
            String deliveryAddress = address.getText().toString();
            // A blank or whitespace-only field stops here, before any payment app opens.
            if (phoneNumber.trim().isEmpty() || deliveryAddress.trim().isEmpty()) {
                showAddressPhoneError();
                return;
            }
            // The order is not sent from here; placeOrder runs later from onTransactionCompleted
            // once the payment succeeds.
            startUpiPayment();
        });
        pastOrderButton.setOnClickListener((view) -> {
            startActivity(new Intent(this, BoltPastOrdersActivity.class));
        });
        TextView chargerModelDescription = findViewById(R.id.bolt_buy_charger_model_details_name_text_view);
        // Needs products to hold at least one entry, which is why setupViews is only called after
        // the models response.
        chargerModelDescription.setText(products.get(0).getName());
        TextView chargerModelInfo = findViewById(R.id.bolt_buy_charger_model_details_power_text_view);
        chargerModelInfo.setText(products.get(0).getConnectorType()+ ", " + products.get(0).getPowerRating());
    }

    /**
     * Places the order on server after successful payment from user
     */
    private void placeOrder(String paymentRemarks) {
        // Joins the three parts of the remarks, giving for example
        // phone<RD>6000<RD>transaction-text.
        String remarksSeparator = "<RD>";
        EditText phone = findViewById(R.id.bolt_buy_charger_phone_edit_text);
        EditText address = findViewById(R.id.bolt_buy_charger_address_edit_text);
        String phoneNumber = phone.getText().toString();
        String deliveryAddress = address.getText().toString();
        // The fields are read again after payment, so the same blank check is repeated here.
        if (phoneNumber.trim().isEmpty() || deliveryAddress.trim().isEmpty()) {
            showAddressPhoneError();
            return;
        }
        SharedPreferences sharedPref = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String user_token = sharedPref.getString("user_token_key", null);
        // With no stored token the method returns without showing the dialog or any message.
        if (user_token == null) return;
        showProgressDialog();
        // The user token goes in as a bearer value, together with the SDK API key passed to
        // placeChargerOrder.
        String token = "Bearer " + user_token;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        JsonObject component = new JsonObject();
        component.addProperty("quantity", quantity);
        // The order has one component: the chosen quantity of the first product's id.
        component.addProperty("prototype", products.get(0).getId());
        JsonArray components = new JsonArray();
        components.add(component);
        JsonObject orderDetails = new JsonObject();
        orderDetails.add("components", components);
        orderDetails.addProperty("remarks", phoneNumber.trim() + remarksSeparator + getTotalCost() + remarksSeparator + paymentRemarks);
        orderDetails.addProperty("address", deliveryAddress.trim());
        LatLng orderLocation = selectedLocation;
        // Location choice: the last settled camera target, then the map's current target, and if
        // there is no map the order has no coordinates.
        if (orderLocation == null && googleMap != null) orderLocation = googleMap.getCameraPosition().target;
        if (orderLocation != null) {
            orderDetails.addProperty("latitude", orderLocation.latitude);
            orderDetails.addProperty("longitude", orderLocation.longitude);
        }
        Gson gson = new Gson();
        String orderDetailsJson = gson.toJson(orderDetails);
        RequestBody orderDetailsRequestBody = RequestBody.create(MediaType.parse("application/json"), orderDetailsJson);
        Call<ResponseBody> callChargerOrder = apiInterface.placeChargerOrder(BoltSDK.getInstance().getApiKey(), token, orderDetailsRequestBody);
        callChargerOrder.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success needs HTTP 200, a body, and a "status" field in that body equal to 200.
                // Any other outcome, including a parse exception, shows the server error screen.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            String rawJson = response.body().string();
                            JsonObject jObject = new JsonParser().parse(rawJson).getAsJsonObject();
                            if (jObject.has("status")) {
                                int status = jObject.get("status").getAsInt();
                                if (status == 200)
                                    showOrderSuccess();
                                else
                                    showServerError();
                            } else {
                                showServerError();
                            }
                        } catch (Exception e) {
                            showServerError();
                        }
                    } else {
                        showServerError();
                    }
                } else {
                    showServerError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showServerError();
            }
        });
    }

    /**
     * Starts payment activity for user to order by filling order details
     */
    private void startUpiPayment() {
        // Payee address and name come from string resources; if either is empty the method shows a
        // message and stops.
        String vpa = getString(R.string.revos_upi_id);
        String name = getString(R.string.revos_upi_name);
        // Both ids end in the current millisecond time, so each attempt gets new values.
        String transactionId = "vendor-txid-" + String.valueOf(System.currentTimeMillis());
        String transactionRefId = "vendor-reftxid-" + String.valueOf(System.currentTimeMillis());
        String description = "BOLT booking payment";
        // The amount is formatted from a float; for example, quantity 2 gives "6000.0".
        String amount = String.valueOf(1.0f * getTotalCost());

        if (vpa.isEmpty()) {
            Intent intent = new Intent(BoltBuyChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.payee_upi_not_found));
            bundle.putInt("error_status", 2);
            bundle.putInt("error_message_show_time", 3000);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }

        if (name.isEmpty()) {
            Intent intent = new Intent(BoltBuyChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.payee_name_not_found));
            bundle.putInt("error_status", 2);
            bundle.putInt("error_message_show_time", 3000);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }

        if (amount.isEmpty()) {
            Intent intent = new Intent(BoltBuyChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.unable_to_fetch_amount_to_be_paid));
            bundle.putInt("error_status", 2);
            bundle.putInt("error_message_show_time", 3000);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }

        // Checks for the two payment apps this screen can use; if neither is installed, the user
        // is told to install one and no payment starts.
        boolean isAppInstalled = isPackageInstalled("com.google.android.apps.nbu.paisa.user");
        boolean isPhonePeInstalled = isPackageInstalled("com.phonepe.app");

        if (!isAppInstalled && !isPhonePeInstalled) {
            Intent intent = new Intent(BoltBuyChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.install_googlepay_phonepe));
            bundle.putInt("error_status", 2);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }

        // PhonePe is preferred when it is installed
        PaymentApp paymentApp = PaymentApp.GOOGLE_PAY;
        if (isPhonePeInstalled) paymentApp = PaymentApp.PHONE_PE;

        try {
            // Building the payment can throw on bad payee details; the catch shows an error and
            // hides the dialog in case it was already shown.
            payment = new EasyUpiPayment.Builder(this)
                    .with(paymentApp)
                    .setPayeeVpa(vpa)
                    .setPayeeName(name)
                    .setTransactionId(transactionId)
                    .setTransactionRefId(transactionRefId)
                    .setDescription(description)
                    .setAmount(amount)
                    .build();

            // The listener is set before startPayment so the result reaches onTransactionCompleted
            // or onTransactionCancelled.
            payment.setPaymentStatusListener(this);
            showProgressDialog();
            payment.startPayment();
        } catch (Exception ex) {
            Intent intent = new Intent(BoltBuyChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.invalid_payee_upi_details));
            bundle.putInt("error_status", 2);
            bundle.putInt("error_message_show_time", 3000);
            intent.putExtras(bundle);
            startActivity(intent);
            hideProgressDialog();
        }
    }

    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            // Throws NameNotFoundException when the package is absent, and that is turned into
            // false.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * initialises map view
     */
    private void initMapView(Bundle savedInstanceState) {
        mapView = findViewById(R.id.bolt_buy_charger_map_view);
        mapView.onCreate(savedInstanceState);
        // getMapAsync calls onMapReady later, and that starts the location permission flow.
        mapView.getMapAsync(this);
    }

    /**
     * returns total cost
     */
    private int getTotalCost() {
        // The same value as the item total; it ranges from 3000 at quantity 1 to 30000 at quantity
        // 10.
        return quantity * unitPrice;
    }

    /**
     * Fetches charger models with details from server
     */
    private void fetchChargerModels() {
        SharedPreferences sharedPref = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String user_token = sharedPref.getString("user_token_key", null);
        // With no stored token nothing is fetched and no dialog shows, so setupViews is never
        // called.
        if (user_token == null) return;
        showProgressDialog();
        String token = "Bearer " + user_token;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> callChargerModels = apiInterface.getChargerModels(BoltSDK.getInstance().getApiKey(), token);
        // The callback holds this activity and fills its products before it triggers view setup.
        callChargerModels.enqueue(new ChargerModelsCallback(this));
    }

    /**
     * Tells the user that address and phone cannot be empty
     */
    private void showAddressPhoneError() {
        // Posting through runOnUiThread lets this be called from click handlers and from
        // placeOrder alike.
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", BoltBuyChargerActivity.this.getString(R.string.address_phone_cannot_be_empty));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Displays server error to user
     */
    final void showServerError() {
        // Posting through runOnUiThread lets the network callbacks here and in
        // ChargerModelsCallback call this directly; it also hides any open dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", BoltBuyChargerActivity.this.getString(R.string.server_error));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows order successful message to user
     */
    private void showOrderSuccess() {
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", BoltBuyChargerActivity.this.getString(R.string.success));
                bundle.putInt("error_status", 0);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing means going back from the message does not return to the order form.
                finish();
            }
        });
    }

    /**
     * Checks location permissions and takes appropriate action based on it
     */
    private void checkLocationPermission() {
        // Without the permission the user is asked and onRequestPermissionsResult calls this
        // again; with it, location is turned on and the camera moves.
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            enableMyLocation();
            moveToLastLocation();
        }
    }

    /**
     * Moves position of map to last updated location
     */
    private void moveToLastLocation() {
        // Either fine or coarse permission is enough here, while the other checks test fine
        // location only.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }else{
            // Get the most recent location currently available.
            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            mFusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // The last known location can be null.
                            if (location != null) {
                                // Centres the map at zoom 16 on the last known position.
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(16).build();
                                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }
                        }
                    });

        }
    }

    /**
     * Enables GPS location on map
     */
    private void enableMyLocation() {
        // Nothing happens until onMapReady has stored the map.
        if (googleMap != null) {
            if (ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }else{
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                // Each time the camera stops moving its target is saved, so moving the map picks
                // the delivery location used by placeOrder.
                googleMap.setOnCameraIdleListener(() -> {
                    selectedLocation = googleMap.getCameraPosition().target;
                });
            }
        }
    }
}
