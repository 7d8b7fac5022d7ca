package com.selviLix.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.selviLix.android.R;
import com.selviLix.android.data.User;
import com.selviLix.android.utilities.general.PrefUtils;

/**
 *  This activity displays input fields for the phone number and email when they are missing from the stored user.
 *  It saves the input in preferences and returns the payment extras to the calling activity.
 * */
public class BoltEnterUserPhoneEmailForPaymentActivity extends BoltBaseActivity {

    /**
     * The same keys are read from the incoming extras and written to the result, so the caller
     * reads its values back under the keys it sent.
     */
    public static final String CFTOKEN_KEY = "cftokenKey";
    public static final String ORDER_ID_KEY = "orderIdKey";
    public static final String VENDOR_SPLIT_KEY = "vendorSplitKey";

    private String cfToken;
    private String orderId;
    private String vendorSplit;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Read values from bundle
        Bundle extra = this.getIntent().getExtras();
        if(extra != null) {
            cfToken = extra.getString(CFTOKEN_KEY, null);
            orderId = extra.getString(ORDER_ID_KEY, null);
            vendorSplit = extra.getString(VENDOR_SPLIT_KEY, null);
        }
        // finish() only schedules closing. The rest of onCreate still runs and sets up the views.
        if(cfToken == null || orderId == null || vendorSplit == null) {
            //Payment data missing , close activity
            this.finish();
        }
        setContentView(R.layout.bolt_enter_user_phone_email_for_payment_activity);
        initialiseAnalytics(getApplicationContext());
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.bolt_eupefp_back_button_image_view).setOnClickListener(v -> finish());

        findViewById(R.id.bolt_eupefp_submit_button).setOnClickListener(v -> submitPayment());
        // Check if phone and email is already available
        PrefUtils prefUtils = PrefUtils.getInstance(getApplicationContext());
        // A field is hidden when the stored user already has a non-empty value. submitPayment
        // repeats the same check, so hidden fields are never read.
        User user = prefUtils.getUserObjectFromPrefs();
        String phone = user.getPhone();
        String email = user.getEmail();
        if(phone != null && !phone.isEmpty()) {
            // Phone already exists , remove its input field
            findViewById(R.id.bolt_eupefp_phone_layout).setVisibility(View.GONE);
        }

        if(email != null && !email.isEmpty()) {
            // Email already exists , remove its input field
            findViewById(R.id.bolt_eupefp_email_layout).setVisibility(View.GONE);
        }
    }

    /**
     *  Save the phone number and email input by user and return the payment extras to the calling activity.
     * */
    private void submitPayment() {
        /*
         *  Check if phone and email exist in the stored user. For each of them:
         *  1.If it exists , don't grab it from user input
         *  2.Else grab it from user input and save it in preferences
         * */

        PrefUtils prefUtils = PrefUtils.getInstance(getApplicationContext());
        User user = prefUtils.getUserObjectFromPrefs();
        String phone = user.getPhone();
        String email = user.getEmail();
        SharedPreferences prefs;

        // The input is stored as typed, even empty, under a transient key in "userPrefs". The
        // stored user object is not changed, and apply() writes asynchronously.
        if(phone == null || phone.isEmpty()) {
            String input = ((EditText)findViewById(R.id.bolt_eupefp_phone_edit_text)).getText().toString();
            prefs = this.getSharedPreferences("userPrefs", MODE_PRIVATE);
            prefs.edit().putString("user_payment_transient_phone_key", input).apply();
        }

        if(email == null || email.isEmpty()) {
            String input = ((EditText)findViewById(R.id.bolt_eupefp_email_edit_text)).getText().toString();
            prefs = this.getSharedPreferences("userPrefs", MODE_PRIVATE);
            prefs.edit().putString("user_payment_transient_email_key", input).apply();
        }

        //Construct output intent and return result code
        Intent output = new Intent();
        // The payment extras go back unchanged with RESULT_OK. Leaving through the back button
        // sets no result, so the caller gets RESULT_CANCELED.
        output.putExtra(CFTOKEN_KEY, cfToken);
        output.putExtra(ORDER_ID_KEY, orderId);
        output.putExtra(VENDOR_SPLIT_KEY, vendorSplit);
        this.setResult(RESULT_OK, output);
        this.finish();
    }
}
