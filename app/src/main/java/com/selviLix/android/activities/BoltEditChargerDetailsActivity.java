/*
 * Lets the user edit a charger that arrives as JSON in the launching intent, then sends the
 * changes to the server. onCreate parses the charger and seeds the `location` and `paymentAccount`
 * fields from it. It then fills the form and map. Two child activities, one for location and one
 * for payment account, return new values through onActivityResult into those same fields. Back
 * navigation compares the form with the original charger and asks before discarding. Submitting
 * validates the form, shows a progress dialog and enqueues the request; EditChargerCallback then
 * calls showSuccess or showServerError, and each of these dismisses the dialog and closes the
 * activity.
 */
package com.selviLix.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Charger;
import com.selviLix.android.jsonStructures.PaymentAccount;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Lets the user edit a charger's details: location, electricity cost, pricing,
 * usage type, payment account, contact and station details.
 */
public class BoltEditChargerDetailsActivity extends BoltBaseActivity implements OnMapReadyCallback {
    /**
     * Intent extra key; its value must be a Charger serialized as JSON, otherwise onCreate
     * finishes the activity before any layout is set.
     */
    public static final String CHARGER_JSON_OBJECT_KEY = "chargerJsonObjectKey";
    /**
     * Assigned only in onMapReady, so it stays null until the map has loaded and
     * showChargerLocation does nothing before then.
     */
    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * Shared by showProgressDialog and hideProgressDialog; it is non-null only between creating a
     * dialog and dismissing it.
     */
    private ProgressDialog progressDialog;
    /**
     * Request codes that onActivityResult uses to tell the location picker result from the payment
     * account picker result.
     */
    private final int editLocationRequestCode = 100;
    private final int paymentAccountRequestCode = 1001;
    /**
     * Account that will be sent on submit; it starts as the charger's stored payment method and is
     * replaced by the picker result. Submit refuses PUBLIC_PAID while it is null.
     */
    private PaymentAccount paymentAccount;
    /**
     * Coordinates being edited; onCreate sets them from the charger, the location picker replaces
     * them, and both submit and hasUnsavedChanges read them.
     */
    private LatLng location;
    /**
     * Charger as received; it is only read, as the baseline for populateFields and
     * hasUnsavedChanges.
     */
    private Charger charger;
    /**
     * Assigned in setupListeners and read by both the unsaved-change check and submit to pick the
     * usage type.
     */
    private RadioGroup usageTypeGroup;


    /**
     * Checks the form against the stored charger field by field and returns true at the first
     * difference. Cost fields are compared as raw text against String.valueOf of the stored value,
     * so an equal number written differently counts as a change.
     */
    private boolean hasUnsavedChanges() {
        // Exact double comparison, so any coordinate returned by the location picker that differs
        // even slightly counts as a change.
        if(location != null) {
            if(location.latitude != charger.getLatitude() || location.longitude != charger.getLongitude()){
                return true;
            }
        }
        String updatedCostPerUnit = ((EditText) findViewById(R.id.bolt_edit_charger_cost_per_unit_electricity_edit_text)).getText().toString();
        if(!updatedCostPerUnit.equals(String.valueOf(charger.getCostPerUnitElectricity()))){
            return true;
        }
        String updatedBaseAmountText = ((EditText) findViewById(R.id.bolt_edit_charger_base_charge_edit_text)).getText().toString();
        // Pricing is compared only when the charger has a pricing list, and only its first entry
        // is used.
        if(charger.getPricing() != null && !updatedBaseAmountText.equals(String.valueOf(charger.getPricing().get(0).getBaseAmount()))){
            return true;
        }
        String updatedCostPerHourText = ((EditText) findViewById(R.id.bolt_edit_charger_charge_per_hour_edit_text)).getText().toString();
        if(charger.getPricing() != null && !updatedCostPerHourText.equals(String.valueOf(charger.getPricing().get(0).getUnitCost()))){
            return true;
        }
        // Same button-to-string mapping as submit: PUBLIC_PAID is the fallback when neither the
        // free nor the private button is checked.
        String updatedUsageType = "PUBLIC_PAID";
        if (usageTypeGroup.getCheckedRadioButtonId() == R.id.bolt_edit_charger_public_free_radio_button) {
            updatedUsageType = "PUBLIC_FREE";
        }else if(usageTypeGroup.getCheckedRadioButtonId() == R.id.bolt_edit_charger_private_radio_button){
            updatedUsageType = "PRIVATE";
        }
        // With no stored usage type, neither usage type nor payment account differences are
        // reported.
        if(charger.getUsageType() != null) {
            if (!charger.getUsageType().equals(updatedUsageType)) {
                return true;
            }
            if (charger.getUsageType().equals("PUBLIC_PAID")) {
                // An account change is reported only for a stored PUBLIC_PAID charger when both
                // the selected and the stored account exist and their ids differ.
                if (paymentAccount != null && charger.getPaymentMethod() != null) {
                    if (!paymentAccount.getId().equals(charger.getPaymentMethod().getId())) {
                        return true;
                    }
                }
            }
        }
        // Text fields are trimmed on both sides and a null stored value counts as empty, which
        // matches how populateFields fills them, so an untouched form compares equal.
        String newContactName = ((EditText) findViewById(R.id.bolt_edit_charger_contact_name_edit_text)).getText().toString().trim();
        String oldContactName;
        if(charger.getContactName() == null) {
            oldContactName = "";
        }else{
            oldContactName = charger.getContactName().trim();
        }
        if (!newContactName.equals(oldContactName)) {
            return true;
        }
        String newContact = ((EditText) findViewById(R.id.bolt_edit_charger_contact_edit_text)).getText().toString().trim();
        String oldContact;
        if(charger.getContact() == null) {
            oldContact = "";
        }else{
            oldContact = charger.getContact().trim();
        }
        if (!newContact.equals(oldContact)) {
            return true;
        }
        String newStationName = ((EditText) findViewById(R.id.bolt_edit_charger_station_name_edit_text)).getText().toString().trim();
        String oldStationName;
        if(charger.getStationName() == null) {
            oldStationName = "";
        }else{
            oldStationName = charger.getStationName().trim();
        }
        if (!newStationName.equals(oldStationName)) {
            return true;
        }
        String newStationAddress = ((EditText) findViewById(R.id.bolt_edit_charger_station_address_edit_text)).getText().toString().trim();
        String oldStationAddress;
        if(charger.getAddress() == null) {
            oldStationAddress = "";
        }else{
            oldStationAddress = charger.getAddress().trim();
        }
        if (!newStationAddress.equals(oldStationAddress)) {
            return true;
        }
        return false;
    }


    /**
     * Must run before populateFields: checking a radio button there fires the listener set here,
     * which sets the pricing section visibility and the contact labels.
     */
    private void setupListeners() {
        findViewById(R.id.bolt_edit_charger_list_back_button_image_view).setOnClickListener(v -> {
            handleBackPress();
        });

        findViewById(R.id.bolt_edit_charger_submit_button).setOnClickListener(v -> {
            // Submitting without a parsed charger does nothing.
            if(charger == null){
                return;
            }
            submitChargerEdit(charger.getUID());
        });

        findViewById(R.id.bolt_edit_charger_edit_location_image_view).setOnClickListener(v -> {
            // The location picker is opened without the current coordinates; its answer comes back
            // under editLocationRequestCode.
            Intent currentIntent = new Intent(this, BoltSetChargerLocationActivity.class);
            startActivityForResult(currentIntent, editLocationRequestCode);
        });
        findViewById(R.id.bolt_edit_charger_select_payment_account_button).setOnClickListener(v -> {
            openPaymentAccountPicker();
        });

        usageTypeGroup = findViewById(R.id.bolt_edit_charger_usage_type_radio_group);
        // The pricing section is shown only for public paid. The contact header and hint read as
        // owner phone for private and as customer support number for either public type.
        usageTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId != R.id.bolt_edit_charger_public_paid_radio_button) {
                findViewById(R.id.bolt_edit_charger_pricing_info_linear_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.bolt_edit_charger_pricing_info_linear_layout).setVisibility(View.VISIBLE);
            }
            if (checkedId == R.id.bolt_edit_charger_private_radio_button) {
                ((TextView)findViewById(R.id.bolt_edit_charger_contact_header_text_view))
                        .setText(getString(R.string.owner_phone));
                ((TextView)findViewById(R.id.bolt_edit_charger_contact_edit_text))
                        .setHint(getString(R.string.owner_phone));
            }else {
                ((TextView)findViewById(R.id.bolt_edit_charger_contact_header_text_view))
                        .setText(getString(R.string.customer_support_number));
                ((TextView)findViewById(R.id.bolt_edit_charger_contact_edit_text))
                        .setHint(getString(R.string.customer_support_number));
            }
        });
    }


    /**
     * The list activity is opened in select mode, and onActivityResult reads the chosen account
     * back as JSON under paymentAccJsonKey.
     */
    private void openPaymentAccountPicker() {
        Intent paymentAccountIntent = new Intent(this, BoltPaymentAccountListActivity.class);
        paymentAccountIntent.putExtra("modeKey", "selectMode");
        startActivityForResult(paymentAccountIntent, paymentAccountRequestCode);
    }


    /**
     * Shared by the toolbar back arrow and the system back key, so both apply the same
     * unsaved-changes check.
     */
    private void handleBackPress() {
        if (!hasUnsavedChanges()) {
            finish();
        }else{
            showDiscardDialog();
        }
    }


    /**
     * Discard dismisses the dialog and closes the activity without sending anything; cancel only
     * dismisses the dialog and the form stays as it was.
     */
    private void showDiscardDialog(){
        Dialog dialog;
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.discard_cancel_dialog);
        dialog.findViewById(R.id.discard_text_view)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog.findViewById(R.id.cancel_text_view)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }


    /**
     * Initializes map view
     */
    private void initMap(Bundle savedInstanceState) {
        mapView = findViewById(R.id.bolt_edit_charger_map_view);
        // A MapView needs its lifecycle calls forwarded, starting with onCreate; getMapAsync then
        // calls onMapReady once the map is ready.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }


    /**
     * Clears all map content, adds one marker at the given point and moves the camera there at
     * zoom 14 without animation. The (0.5, 1) anchor places the bottom centre of the icon on the
     * coordinate.
     */
    private void showChargerLocation(LatLng location) {
        if (googleMap == null) {
            return;
        }
        // The marker is 32 by 32 dp; for example, at density 2.0 it is 64 by 64 pixels.
        int height = dipsToPixels(32);
        int width = dipsToPixels(32);
        Bitmap markerBitmap = createScaledBitmap(R.drawable.ic_charging_png_green, width, height);
        googleMap.clear();
        CameraPosition cameraPosition;
        // Adding marker at the charger location
        Marker myPositionMarker = googleMap.addMarker(new MarkerOptions().position(location)
                .anchor(0.5f, 1)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));
        cameraPosition = new CameraPosition.Builder().target(myPositionMarker.getPosition())
                .zoom(14).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    private int dipsToPixels(float dips) {
        final float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.75 is 17.5,
        // plus 0.5 is 18.0, which becomes 18.
        return (int) (dips * density + 0.5f);
    }


    private Bitmap createScaledBitmap(int resourceId, int width, int height){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        // The icon is decoded at full size and then scaled to the target size with filtering off.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return bitmap;
    }


    /**
     * Checks run in a fixed order, and the first failure stops the submit. An empty UID or a
     * missing login token returns silently. Every other failure opens GenericMessageActivity with
     * error status 2. The checked conditions are an empty cost per unit, missing station or
     * contact fields for public types, and missing pricing or account for public paid.
     */
    private void submitChargerEdit(String chargerUID) {
        if(chargerUID == null || chargerUID.isEmpty()){
            return;
        }
        // The token is read from private preferences; when it is absent, pressing submit has no
        // visible effect.
        SharedPreferences userPreferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String userToken = userPreferences.getString("user_token_key", null);
        if (userToken == null) {
            return;
        }
        String updatedCostPerUnit = ((EditText) findViewById(R.id.bolt_edit_charger_cost_per_unit_electricity_edit_text))
                .getText().toString();
        String updatedStationName = ((EditText) findViewById(R.id.bolt_edit_charger_station_name_edit_text))
                .getText().toString().trim();
        String updatedStationAddress = ((EditText) findViewById(R.id.bolt_edit_charger_station_address_edit_text))
                .getText().toString().trim();
        String updatedContact = ((EditText) findViewById(R.id.bolt_edit_charger_contact_edit_text))
                .getText().toString().trim();
        String updatedContactName = ((EditText) findViewById(R.id.bolt_edit_charger_contact_name_edit_text))
                .getText().toString().trim();
        String updatedBaseAmount = ((EditText) findViewById(R.id.bolt_edit_charger_base_charge_edit_text))
                .getText().toString().trim();
        String updatedUnitCost = ((EditText) findViewById(R.id.bolt_edit_charger_charge_per_hour_edit_text))
                .getText().toString().trim();

        if (updatedCostPerUnit.isEmpty()) {
            Intent intent = new Intent(BoltEditChargerDetailsActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.please_enter_electricity_cost_per_unit));
            bundle.putInt("error_status", 2);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        String token = "Bearer " + userToken;

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);

        // All values, numbers included, are added as JSON strings.
        JsonObject props = new JsonObject();
        props.addProperty("costPerUnitElectricity", updatedCostPerUnit);
        props.addProperty("stationName", updatedStationName);
        props.addProperty("address", updatedStationAddress);
        props.addProperty("contact", updatedContact);
        props.addProperty("contactName", updatedContactName);
        // Station and contact fields are required only for the two public types; a private charger
        // skips these checks.
        if(usageTypeGroup.getCheckedRadioButtonId() == R.id.bolt_edit_charger_public_paid_radio_button
                || usageTypeGroup.getCheckedRadioButtonId() == R.id.bolt_edit_charger_public_free_radio_button){
            // Each failing check overwrites the message, so only the last failure in this order is
            // shown. For example, with both station name and contact name empty the user sees the
            // owner name message.
            String errorMessage = "";
            if(updatedStationName.isEmpty()){
                errorMessage = getString(R.string.please_enter_station_name);
            }
            if(updatedStationAddress.isEmpty()){
                errorMessage = getString(R.string.please_enter_station_address);
            }
            if(updatedContact.isEmpty()){
                errorMessage = getString(R.string.please_enter_owner_phone_number);
            }
            if(updatedContactName.isEmpty()){
                errorMessage = getString(R.string.please_enter_owner_name);
            }
            if(!errorMessage.isEmpty()){
                Intent intent = new Intent(BoltEditChargerDetailsActivity.this, GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", errorMessage);
                bundle.putInt("error_status", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }
        }
        // `location` is set in onCreate before any submit can happen; coordinates are sent as
        // strings.
        props.addProperty("latitude", String.valueOf(location.latitude));
        props.addProperty("longitude", String.valueOf(location.longitude));
        if(usageTypeGroup.getCheckedRadioButtonId() == R.id.bolt_edit_charger_public_paid_radio_button){
            if(updatedBaseAmount.isEmpty() || updatedUnitCost.isEmpty()){
                //If user has chosen Public paid but did not fill base amount or cost per hour then show error
                Intent intent = new Intent(BoltEditChargerDetailsActivity.this, GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.please_enter_base_amount_and_cost_per_hour));
                bundle.putInt("error_status", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }
            // Pricing and payment keys are added only for public paid. These values are read again
            // from the fields without trimming, although the emptiness check above used trimmed
            // text.
            props.addProperty("baseAmount", ((EditText) findViewById(R.id.bolt_edit_charger_base_charge_edit_text)).getText().toString());
            props.addProperty("costPerHour", ((EditText) findViewById(R.id.bolt_edit_charger_charge_per_hour_edit_text)).getText().toString());
            if(paymentAccount != null){
                props.addProperty("paymentMethod", paymentAccount.getId());
            }else{
                //If user has chosen Public paid but did not select payment account then show error
                Intent intent = new Intent(BoltEditChargerDetailsActivity.this, GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.please_select_payment_account));
                bundle.putInt("error_status", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }
        }
        // Falls back to PUBLIC_PAID when no button is checked, the same as in hasUnsavedChanges.
        String usageType = "PUBLIC_PAID";
        if(usageTypeGroup.getCheckedRadioButtonId() == R.id.bolt_edit_charger_public_paid_radio_button){
            usageType = "PUBLIC_PAID";
        }else if(usageTypeGroup.getCheckedRadioButtonId() == R.id.bolt_edit_charger_public_free_radio_button){
            usageType = "PUBLIC_FREE";
        }else if(usageTypeGroup.getCheckedRadioButtonId() == R.id.bolt_edit_charger_private_radio_button){
            usageType = "PRIVATE";
        }
        props.addProperty("usageType",usageType);
        // The progress dialog appears only after every check has passed; showSuccess or
        // showServerError dismisses it.
        showProgressDialog();
        String json = new Gson().toJson(props);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        // The request carries the charger UID, the SDK API key, the bearer token and the JSON
        // body. The callback keeps a reference to this activity so it can report the result.
        Call<ResponseBody> call = apiInterface.editCharger(chargerUID,BoltSDK.getInstance().getApiKey(), token, body);
        call.enqueue(new EditChargerCallback(BoltEditChargerDetailsActivity.this));
    }

    /**
     * Fills the form from the stored charger with the same null-to-empty and trim rules that
     * hasUnsavedChanges uses. Values come from the parameter, while usage type and payment method
     * come from the field; onCreate passes the same object for both.
     */
    private void populateFields(Charger charger){
        EditText costPerUnit = findViewById(R.id.bolt_edit_charger_cost_per_unit_electricity_edit_text);
        costPerUnit.setText(String.valueOf(charger.getCostPerUnitElectricity()));
        if(charger.getPricing() != null) {
            EditText baseAmount = findViewById(R.id.bolt_edit_charger_base_charge_edit_text);
            // Only the first pricing entry is shown.
            baseAmount.setText(String.valueOf(charger.getPricing().get(0).getBaseAmount()));
            EditText costPerHour = findViewById(R.id.bolt_edit_charger_charge_per_hour_edit_text);
            costPerHour.setText(String.valueOf(charger.getPricing().get(0).getUnitCost()));
        }
        // Only PUBLIC_FREE and PRIVATE change the selection; for any other value the radio group
        // keeps its layout default.
        if(this.charger.getUsageType() != null) {
            if (this.charger.getUsageType().equals("PUBLIC_FREE")) {
                RadioButton publicFreeRadioButton = findViewById(R.id.bolt_edit_charger_public_free_radio_button);
                publicFreeRadioButton.setChecked(true);
                findViewById(R.id.bolt_edit_charger_pricing_info_linear_layout).setVisibility(View.GONE);
            }
            if (this.charger.getUsageType().equals("PRIVATE")) {
                RadioButton privateRadioButton = findViewById(R.id.bolt_edit_charger_private_radio_button);
                privateRadioButton.setChecked(true);
                findViewById(R.id.bolt_edit_charger_pricing_info_linear_layout).setVisibility(View.GONE);
            }
        }
        // Only the name is shown here; onCreate has already copied the account itself into
        // paymentAccount.
        if(this.charger.getPaymentMethod() != null) {
            TextView accountText = findViewById(R.id.bolt_edit_charger_account_name_text_view);
            accountText.setText(this.charger.getPaymentMethod().getName());
        }
        EditText contactName = findViewById(R.id.bolt_edit_charger_contact_name_edit_text);
        if(charger.getContactName() == null) {
            contactName.setText("");
        }else{
            contactName.setText(charger.getContactName().trim());
        }
        EditText contactNumber = findViewById(R.id.bolt_edit_charger_contact_edit_text);
        if(charger.getContact() == null) {
            contactNumber.setText("");
        }else{
            contactNumber.setText(charger.getContact().trim());
        }
        EditText stationName = findViewById(R.id.bolt_edit_charger_station_name_edit_text);
        if(charger.getStationName() == null) {
            stationName.setText("");
        }else{
            stationName.setText(charger.getStationName().trim());
        }
        EditText stationAddress = findViewById(R.id.bolt_edit_charger_station_address_edit_text);
        if(charger.getAddress() == null) {
            stationAddress.setText("");
        }else{
            stationAddress.setText(charger.getAddress().trim());
        }
    }


    /**
     * Shows error message to user and closes the activity
     */
    final void showServerError(){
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
                finish();
            }
        });
    }


    /**
     * Can be called from background threads
     * Shows success message to user and closes the activity
     */
    final void showSuccess(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.success));
                // Status 0 marks the success message; every error path in this class uses 2.
                bundle.putInt("error_status", 0);
                bundle.putInt("error_message_show_time", 2000);

                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * Builds a new dialog only when none is showing, so repeated calls do not stack dialogs. The
     * dialog cannot be cancelled, which keeps the form blocked until a result arrives, and it is
     * not shown while the activity is finishing.
     */
    private void showProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                progressDialog = null;
                progressDialog = new ProgressDialog(BoltEditChargerDetailsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_wait));
                if(!isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }


    private void hideProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Clearing the field makes the next showProgressDialog build a fresh dialog.
                    progressDialog = null;
                }
            }
        });

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if(bundle.getString(CHARGER_JSON_OBJECT_KEY, null) != null) {
                String chargerJsonStr = bundle.getString(CHARGER_JSON_OBJECT_KEY);
                charger = new Gson().fromJson(chargerJsonStr, Charger.class);
                if(charger == null) {
                    finish();
                    return;
                }
                location = new LatLng(charger.getLatitude(), charger.getLongitude());
                if(charger.getPaymentMethod() != null) {
                    paymentAccount = charger.getPaymentMethod();
                }
                setContentView(R.layout.bolt_edit_charger_details_activity);
                initialiseAnalytics(getApplicationContext());
                setupListeners();
                initMap(savedInstanceState);
                populateFields(charger);
            }else{
                finish();
            }
        }else{
            finish();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.clear();
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        showChargerLocation(location);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode == editLocationRequestCode){
                if(data != null
                        && data.hasExtra(BoltSetChargerLocationActivity.LAT_ARG_KEY)
                        && data.hasExtra(BoltSetChargerLocationActivity.LNG_ARG_KEY)){
                    // The zero defaults are never used, because both extras were checked to be
                    // present.
                    location = new LatLng(data.getDoubleExtra(BoltSetChargerLocationActivity.LAT_ARG_KEY,0),
                            data.getDoubleExtra(BoltSetChargerLocationActivity.LNG_ARG_KEY,0));
                    //Shows charger marker at location passed
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showChargerLocation(location);
                        }
                    });
                }else{
                    return;
                }
            }else if(requestCode == paymentAccountRequestCode){
                if(data == null){
                    return;
                }
                String paymentAccountJson = data.getStringExtra("paymentAccJsonKey");
                // The picked account replaces the current one, and the label is updated to its
                // name.
                paymentAccount = new Gson().fromJson(paymentAccountJson, PaymentAccount.class);
                TextView accountText = findViewById(R.id.bolt_edit_charger_account_name_text_view);
                accountText.setText(paymentAccount.getName());
            }
        }
    }

    @Override
    protected void onResume() {
        // The MapView receives each activity lifecycle event, as its API requires.
        super.onResume();
        mapView.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }


    @Override
    protected void onPause() {
        // The map is paused before the activity's own pause handling.
        mapView.onPause();
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // When onCreate finishes early, mapView is never created and Android goes straight to
        // onDestroy, so only this method needs the null check.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    @Override
    public void onBackPressed() {
        handleBackPress();
    }

}
