/*
 * Collects bank and beneficiary details from a form, checks them and posts them as JSON to the
 * addPaymentMethod endpoint using the stored user token. A submit click runs submitAccount. That
 * method asks buildAccountPayload for the data; when the form is invalid, buildAccountPayload
 * shows its own message and returns null. submitAccount then sends the request and turns the
 * response into a success message, the server's own error text or a generic server error. The
 * progress dialog is shown only once a request is actually sent, and is hidden by every response
 * path and in onDestroy.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.selviLix.android.R;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoltAddPaymentAccountActivity extends BoltBaseActivity {

    private ProgressDialog progressDialog;

    /* CLICK LISTENERS */

    private void setupClickListeners(){
        View backButton = findViewById(R.id.bolt_add_payment_account_back_button_image_view);
        backButton.setOnClickListener(v -> BoltAddPaymentAccountActivity.this.finish());

        View submitButton = findViewById(R.id.bolt_add_payment_account_submit_button);
        submitButton.setOnClickListener(v -> submitAccount());
    }

    /* SUBMIT ACCOUNT CREATION REQUEST */

    private void submitAccount(){
        // The token is checked before the form is read, so without a token nothing is validated,
        // sent or shown.
        boolean runSubmitAccount = true;

        SharedPreferences preferences = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = preferences.getString("user_token_key", null);

        if(userToken == null) runSubmitAccount = false;

        JsonObject details = null;
        if(runSubmitAccount) details = buildAccountPayload();
        // A null payload means buildAccountPayload has already shown why, so the request is simply
        // skipped.
        if(details == null) runSubmitAccount = false;

        if(runSubmitAccount){
            showProgressDialog();

            userToken = "Bearer " + userToken;
            Gson gson = new Gson();
            String payload = gson.toJson(details);
            // The Gson-serialised form data is sent as the raw request body with a JSON media
            // type.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), payload);
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.addPaymentMethod(BoltSDK.getInstance().getApiKey(), userToken, requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    // Hidden as soon as any response arrives; the show methods below also call
                    // hideProgressDialog, which does nothing on a second call.
                    hideProgressDialog();

                    try{

                        // The status read below is a field of the JSON body, not the HTTP code.
                        // Retrofit's body() is null for an unsuccessful HTTP response, so that
                        // case throws here and ends in the catch as a server error.
                        String myResponse = response.body().string();

                        JsonParser parser = new JsonParser();
                        JsonObject fullObject = parser.parse(myResponse).getAsJsonObject();

                        if(fullObject.has("status")){
                            int status = fullObject.get("status").getAsInt();
                            // The server's message is shown only for the exact shape
                            // {"status":400,"data":{"data":{"status":"ERROR","message":"..."}}}; a
                            // missing level or any other inner status shows the generic server
                            // error.
                            if(status == 400){

                                if(fullObject.has("data")){
                                    JsonObject dataObject = fullObject.getAsJsonObject("data");

                                    if(dataObject.has("data")){
                                        JsonObject innerDataObject = dataObject.getAsJsonObject("data");

                                        if(innerDataObject.has("status")){
                                            String statusValue = innerDataObject.get("status").getAsString();

                                            if(statusValue.equals("ERROR")){
                                                // If "message" is absent, get returns null and the
                                                // call throws, which the catch turns into a server
                                                // error.
                                                String message = innerDataObject.get("message").getAsString();
                                                showErrorMessage(message);
                                            }else {
                                                showServerError();
                                            }
                                        }else {
                                            showServerError();
                                        }
                                    }else {
                                        showServerError();
                                    }
                                }else {
                                    showServerError();
                                }

                            }

                            // Checked after the 400 block: 201 means success, 400 has already been
                            // handled, and any other value, for example 200, shows the server
                            // error.
                            if(status == 201){
                                showSuccessMessage();
                            }else if(status != 400){
                                showServerError();
                            }
                        }else {
                            showServerError();
                        }
                    }catch (Exception e){
                        showServerError();
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Runs when the request could not be completed, so no status is available.
                    hideProgressDialog();
                    showServerError();
                }
            });
        }
    }

    /**
     * Shows text supplied by the server and passes 5000 as the show time where the other messages
     * in this class pass 2000.
     */
    private void showErrorMessage(String error){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgressDialog();

                Intent activityIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle extras = new Bundle();
                extras.putString("error_text_message", error);
                extras.putInt("error_status", 2);
                extras.putInt("error_message_show_time", 5000);

                activityIntent.putExtras(extras);
                startActivity(activityIntent);
            }
        });

    }

    private void showServerError(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgressDialog();

                Intent activityIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle extras = new Bundle();
                extras.putString("error_text_message", BoltAddPaymentAccountActivity.this.getString(R.string.server_error));
                extras.putInt("error_status", 2);
                extras.putInt("error_message_show_time", 2000);

                activityIntent.putExtras(extras);
                startActivity(activityIntent);
            }
        });

    }

    /**
     * Starts the message screen with status 0 and then finishes this activity, so the filled form
     * is closed once the account is added.
     */
    private void showSuccessMessage(){

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideProgressDialog();

                Intent activityIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle extras = new Bundle();
                extras.putString("error_text_message", BoltAddPaymentAccountActivity.this.getString(R.string.success));
                extras.putInt("error_status", 0);
                extras.putInt("error_message_show_time", 2000);

                activityIntent.putExtras(extras);
                startActivity(activityIntent);
                BoltAddPaymentAccountActivity.this.finish();
            }
        });

    }

    /* BUILD ACCOUNT CREATION PAYLOAD */

    private JsonObject buildAccountPayload(){
        JsonObject data = new JsonObject();

        String nickName = ((EditText) findViewById(R.id.bolt_add_payment_account_account_nick_name_text_view)).getText().toString().trim();
        String accountNumber = ((EditText) findViewById(R.id.bolt_add_payment_account_primary_account_number_text_view)).getText().toString().trim();
        String confirmAccountNumber = ((EditText) findViewById(R.id.bolt_add_payment_account_confirm_account_number_text_view)).getText().toString().trim();
        String ifscCode = ((EditText) findViewById(R.id.bolt_add_payment_account_ifsc_code_text_view)).getText().toString().trim();
        String bankName = ((EditText) findViewById(R.id.bolt_add_payment_account_bank_name_text_view)).getText().toString().trim();
        String beneficiaryName = ((EditText) findViewById(R.id.bolt_add_payment_account_beneficiary_name_text_view)).getText().toString().trim();
        String beneficiaryEmail = ((EditText) findViewById(R.id.bolt_add_payment_account_beneficiary_email_text_view)).getText().toString().trim();
        String beneficiaryPhone = ((EditText) findViewById(R.id.bolt_add_payment_account_beneficiary_phone_text_view)).getText().toString().trim();
        String addressLineOne = ((EditText) findViewById(R.id.bolt_add_payment_account_address_line_1_text_view)).getText().toString().trim();
        String addressLineTwo = ((EditText) findViewById(R.id.bolt_add_payment_account_address_line_2_text_view)).getText().toString().trim();
        String city = ((EditText) findViewById(R.id.bolt_add_payment_account_city_text_view)).getText().toString().trim();
        String state = ((EditText) findViewById(R.id.bolt_add_payment_account_state_text_view)).getText().toString().trim();
        String pinCode = ((EditText) findViewById(R.id.bolt_add_payment_account_pin_code_text_view)).getText().toString().trim();
        String aadhar = ((EditText) findViewById(R.id.bolt_add_payment_account_aadhar_text_view)).getText().toString().trim();
        String pan = ((EditText) findViewById(R.id.bolt_add_payment_account_pan_text_view)).getText().toString().trim();
        String gst = ((EditText) findViewById(R.id.bolt_add_payment_account_gst_text_view)).getText().toString().trim();

        if(nickName.isEmpty()
                || accountNumber.isEmpty()
                || confirmAccountNumber.isEmpty()
                || ifscCode.isEmpty()
                || bankName.isEmpty()
                || beneficiaryName.isEmpty()
                || beneficiaryEmail.isEmpty()
                || beneficiaryPhone.isEmpty()
                || addressLineOne.isEmpty()
                || addressLineTwo.isEmpty()
                || city.isEmpty()
                || state.isEmpty()
                || pinCode.isEmpty()){

            // the data parameters must be provided by user, return without carrying forward API call

            Intent activityIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
            // Unlike the other messages in this class, this one sets no error_message_show_time
            // extra.
            Bundle extras = new Bundle();
            extras.putString("error_text_message", BoltAddPaymentAccountActivity.this.getString(R.string.payment_account_provide_all_details));
            extras.putInt("error_status", 2);

            activityIntent.putExtras(extras);
            startActivity(activityIntent);

            return null;
        }

        // The comparison is exact and made after trimming: "00123 " and "00123" match, while "123"
        // and "0123" do not.
        if(!accountNumber.equals(confirmAccountNumber)){
            // primary and confirm account number do not match

            Intent activityIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
            Bundle extras = new Bundle();
            extras.putString("error_text_message", BoltAddPaymentAccountActivity.this.getString(R.string.account_number_dont_match));
            extras.putInt("error_status", 2);

            activityIntent.putExtras(extras);
            startActivity(activityIntent);

            return null;
        }

        // The "name" key carries the nickname and "accountHolder" carries the beneficiary name.
        data.addProperty("stage", BoltAddPaymentAccountActivity.this.getString(R.string.cf_stage));
        data.addProperty("name", nickName);
        data.addProperty("phone", beneficiaryPhone);
        data.addProperty("email", beneficiaryEmail);
        // At this point both account number fields are equal, so the confirmed value stands for
        // both.
        data.addProperty("bankAccount", confirmAccountNumber);
        data.addProperty("accountHolder", beneficiaryName);
        data.addProperty("ifsc", ifscCode);
        data.addProperty("address1", addressLineOne);
        data.addProperty("address2", addressLineTwo);
        data.addProperty("city", city);
        data.addProperty("state", state);
        data.addProperty("pincode", pinCode);
        data.addProperty("bankName", bankName);
        data.addProperty("panNo", pan);
        data.addProperty("aadharNo", aadhar);
        data.addProperty("gstin", gst);

        return data;
    }

    /* DISPLAY AND HIDE PROGRESS DIALOG */

    private void showProgressDialog(){

        // Returns early when a dialog is already visible, so pressing submit while waiting never
        // stacks a second dialog.
        if(progressDialog != null){
            if(progressDialog.isShowing()){
                return;
            }
        }

        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(BoltAddPaymentAccountActivity.this.getString(R.string.please_wait));

        // The dialog is shown only while the activity is not finishing, so no window is attached
        // to a closing screen.
        if(!BoltAddPaymentAccountActivity.this.isFinishing()){
            progressDialog.show();
        }

    }

    /**
     * Called from both the network callback and the UI runnables; it does nothing when no dialog
     * is showing.
     */
    private void hideProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_add_payment_account_activity);
        initialiseAnalytics(getApplicationContext());

        setupClickListeners();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        hideProgressDialog();
        super.onDestroy();
    }
}
