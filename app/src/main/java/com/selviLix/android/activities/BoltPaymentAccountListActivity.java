/*
 * Lists the signed-in user's payment accounts and, in select mode, lets the user pick one to hand
 * back to the calling screen. onCreate reads the mode from the launch extras and builds the views.
 * Every onResume asks the server for accounts using the stored user token.
 * PaymentAccountListCallback parses the reply and, through PaymentAccountListUpdater, calls
 * showPaymentAccounts on the UI thread. One progress dialog field is shared by the show and hide
 * methods; it is dismissed when a reply or failure arrives, and again in onDestroy.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.adapters.PaymentAccountListAdapter;
import com.selviLix.android.jsonStructures.PaymentAccount;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.gson.Gson;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class BoltPaymentAccountListActivity extends BoltBaseActivity {

    public static final String SELECT_MODE = "selectMode";
    public static final String VIEW_MODE = "viewMode";
    public static final String MODE_KEY = "modeKey";

    private RecyclerView recyclerView;

    private ProgressDialog progressDialog;

    /**
     * Set in onCreate from the MODE_KEY extra before initViews runs, because initViews picks the
     * header text from it and showPaymentAccounts passes it on to each new adapter.
     */
    private String mode = VIEW_MODE;

    private void initViews() {
        // The add-account screen is started without asking for a result; the list still refreshes
        // because onResume fetches again when this screen returns to the front.
        this.findViewById(R.id.bolt_payment_account_list_add_account_image_view).setOnClickListener((view)-> {
           this.startActivity(new Intent(this, BoltAddPaymentAccountActivity.class));
        });
        // Only select mode changes the header; in view mode the layout's own text stays.
        if (mode.equals(SELECT_MODE)) {
            TextView headerTextView = findViewById(R.id.bolt_payment_account_list_header_text_view);
            headerTextView.setText(this.getString(R.string.tap_to_select_account));
        }
        recyclerView = findViewById(R.id.bolt_payment_account_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.findViewById(R.id.bolt_payment_account_list_back_button_image_view).setOnClickListener((view)-> {
            finish();
        });
    }

    private void fetchPaymentAccounts() {
        // With no stored token there is no request and no progress dialog, so the list stays as it
        // was.
        SharedPreferences userPrefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = userPrefs.getString("user_token_key", null);
        if (userToken == null) {
            return;
        }
        showProgressDialog();
        String bearer = "Bearer " + userToken;
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The same stage string sent here is the one PaymentAccountListCallback later matches each
        // account's stage against.
        Call<ResponseBody> call = apiService.getPaymentMethod(BoltSDK.getInstance().getApiKey(), bearer, this.getString(R.string.cf_stage));
        call.enqueue(new PaymentAccountListCallback(this));
    }

    /**
     * Posts to the UI thread so the network callback can call it from anywhere; this screen stays
     * open underneath the message screen.
     */
    final void showServerError() {
        runOnUiThread(new  Runnable() {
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

    final void showPaymentAccounts(ArrayList<PaymentAccount> accounts) {
        // A new adapter is built on each fetch, so the list shows only the latest reply and never
        // merges it with an earlier one.
        PaymentAccountListAdapter adapter = new PaymentAccountListAdapter(accounts, this, mode);
        recyclerView.setAdapter(adapter);
    }

    private void showProgressDialog() {
        // An open dialog is reused rather than stacked; a dismissed or absent one is replaced with
        // a fresh dialog.
        if (progressDialog!= null) {
            if (progressDialog.isShowing()) {
                return;
            }
        }
        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.getString(R.string.please_wait));
        // The dialog is not shown while the activity is finishing, since a dialog window cannot
        // outlive its activity.
        if (!this.isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * The field is cleared only after a dismiss, so a dialog that was built but never shown stays
     * referenced.
     */
    final void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras and a missing MODE_KEY both fall back to view mode.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            this.mode = VIEW_MODE;
        } else {
            this.mode = bundle.getString(MODE_KEY, VIEW_MODE);
        }
        this.setContentView(R.layout.bolt_payment_account_list_activity);
        this.initialiseAnalytics(getApplicationContext());
        this.initViews();
    }

    /**
     * Sends the chosen account back as Gson JSON under "paymentAccJsonKey" with RESULT_OK and
     * closes the screen; the receiver must parse it back into a PaymentAccount.
     */
    public void returnPaymentAccountInResult(PaymentAccount paymentAccount) {
        Intent intent = new Intent();
        Gson gson = new Gson();
        intent.putExtra("paymentAccJsonKey", gson.toJson(paymentAccount));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the list each time the screen comes back
        // to the front.
        fetchPaymentAccounts();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so no dialog window outlives the activity.
        hideProgressDialog();
        super.onDestroy();
    }
}
