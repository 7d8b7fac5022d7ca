/*
 * Shows one saved payment account, received as JSON in the intent, and lets the user delete it.
 * onCreate parses the JSON into paymentAccount, which bindAccountDetails and deleteAccount both
 * read later. Deletion runs from the delete icon through a confirmation dialog to deleteAccount.
 * Its reply leads either to onDeleteSuccess, which opens a success message and closes this screen,
 * or to showServerError. Unlike the past orders screen, this screen shows and hides the progress
 * dialog directly on the calling thread, without posting.
 */
package com.selviLix.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.PaymentAccount;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoltPaymentAccountDetailsActivity extends BoltBaseActivity {
    private ProgressDialog progressDialog;
    /**
     * Parsed once in onCreate; when onCreate finishes early it stays null, and no layout or
     * listener that reads it is set up.
     */
    private PaymentAccount paymentAccount;
    /**
     * Each view is set only when its value is non-null, so a missing value keeps the layout's
     * default text. getBankDetails and getContactInfo are expected to be non-null, because they
     * are dereferenced without a check.
     */
    private void bindAccountDetails() {
        if (paymentAccount.getName() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_nick_name_text_view)).setText(paymentAccount.getName());
        if (paymentAccount.getBankDetails().getBankAccount() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_number_text_view)).setText(paymentAccount.getBankDetails().getBankAccount());
        if (paymentAccount.getBankDetails().getIfsc() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_ifsc_text_view)).setText(paymentAccount.getBankDetails().getIfsc());
        if (paymentAccount.getBankDetails().getBankName() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_bank_name_text_view)).setText(paymentAccount.getBankDetails().getBankName());
        if (paymentAccount.getBankDetails().getAccountHolder() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_beneficiary_name_text_view)).setText(paymentAccount.getBankDetails().getAccountHolder());
        if (paymentAccount.getContactInfo().getPhone() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_phone_text_view)).setText(paymentAccount.getContactInfo().getPhone());
        if (paymentAccount.getContactInfo().getEmail() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_email_text_view)).setText(paymentAccount.getContactInfo().getEmail());
        // The address view is always set, even to an empty string: address1 "A" and address2 "B"
        // give "A B", and address2 alone leaves a leading space.
        String address = "";
        if (paymentAccount.getContactInfo().getAddress1() != null)
            address += paymentAccount.getContactInfo().getAddress1();
        if (paymentAccount.getContactInfo().getAddress2() != null)
            address += " " + paymentAccount.getContactInfo().getAddress2();
        ((TextView) findViewById(R.id.bolt_payment_account_details_address_text_view)).setText(address);

        if (paymentAccount.getContactInfo().getPanNo() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_pan_card_text_view)).setText(paymentAccount.getContactInfo().getPanNo());

        if (paymentAccount.getContactInfo().getAadharNo() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_aadhar_text_view)).setText(paymentAccount.getContactInfo().getAadharNo());

        if (paymentAccount.getContactInfo().getGstin() != null)
            ((TextView) findViewById(R.id.bolt_payment_account_details_gst_text_view)).setText(paymentAccount.getContactInfo().getGstin());
    }

    private void setupButtons(){
        findViewById(R.id.bolt_payment_account_details_back_button_image_view).setOnClickListener(view->BoltPaymentAccountDetailsActivity.this.finish());
        // The icon only opens a confirmation; nothing is sent until the user taps yes.
        findViewById(R.id.bolt_payment_account_details_delete_image_view).setOnClickListener(view->{
            showDeleteDialog();
        });
    }

    private void showDeleteDialog(){
        // A new dialog is built from its own layout on each tap.
        Dialog dialog  = new Dialog(this);
        dialog.setContentView(R.layout.delete_account_dialog);
        View yes = dialog.findViewById(R.id.delete_account_yes_text_view);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteAccount only enqueues the request, so the confirmation closes at once
                // while the progress dialog covers the wait.
                deleteAccount();
                dialog.dismiss();
            }
        });
        View no = dialog.findViewById(R.id.delete_account_no_text_view);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteAccount(){
        SharedPreferences sharedPreferences = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("user_token_key", null);
        // With no stored token the method returns silently, with no request and no message.
        if (token == null)
            return;
        showProgressDialog();
        token = "Bearer " + token;
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The account id from the parsed JSON picks what to delete; the API key and Bearer token
        // authenticate the call.
        Call<ResponseBody> call = apiService.deletePaymentMethod(paymentAccount.getId(), BoltSDK.getInstance().getApiKey(), token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgressDialog();
                try {
                    // Success comes from the body's own status field, not the HTTP code:
                    // {"status":200} leads to onDeleteSuccess, while another value or a missing
                    // field shows the server error. A null body, as for HTTP error replies, or
                    // text that is not a JSON object throws and lands in the catch.
                    String jsonString = response.body().string();
                    JsonParser parser = new JsonParser();
                    JsonObject data = parser.parse(jsonString).getAsJsonObject();
                    if (data.has("status") && data.get("status").getAsInt() == 200)
                        onDeleteSuccess();
                    else
                        showServerError();
                } catch (Exception e) {
                    showServerError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a transport failure, showServerError hides the dialog itself.
                showServerError();
            }
        });
    }

    /**
     * Finishing after starting the message screen keeps back navigation from returning to a
     * deleted account. This passes status 0 where the error screen passes 2.
     */
    private void onDeleteSuccess(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.success));
                bundle.putInt("error_status", 0);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
                BoltPaymentAccountDetailsActivity.this.finish();
            }
        });
    }

    private void showServerError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the dialog before opening the message screen, since onFailure reaches here
                // without hiding it first.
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


    private void showProgressDialog() {
        // The early return keeps a second tap from stacking dialogs; the dialog cannot be
        // cancelled, so only hideProgressDialog removes it, and nothing is shown once the activity
        // is finishing.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = null;
        progressDialog = new ProgressDialog(BoltPaymentAccountDetailsActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Nulling lets the next showProgressDialog build a fresh dialog.
            progressDialog = null;
        }
    }

    /**
     * Extra key under which callers must put the account JSON; without it onCreate closes the
     * screen.
     */
    public static final String PAYMENT_ACC_JSON_KEY = "paymentAccJsonKey";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.getString(PAYMENT_ACC_JSON_KEY, null) == null) {
            // Finishing here skips the layout and listener setup, so nothing reads the null
            // paymentAccount.
            finish();
        } else {
            String paymentAccString = extras.getString(PAYMENT_ACC_JSON_KEY, null);
            Gson gson = new Gson();
            paymentAccount = gson.fromJson(paymentAccString, PaymentAccount.class);
            // The layout must exist before setupButtons and bindAccountDetails look up views.
            setContentView(R.layout.bolt_payment_account_details_activity);
            initialiseAnalytics(getApplicationContext());
            setupButtons();
            bindAccountDetails();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog left open if the screen goes away while a delete is in flight.
        hideProgressDialog();
        super.onDestroy();
    }
}
