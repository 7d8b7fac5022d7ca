/*
 * Shows the user's active subscriptions in a list and refreshes it each time the screen resumes.
 * fetchSubscriptions sends the request with the saved user token. SubscriptionsCallback parses the
 * reply and then calls showSubscriptions on the UI thread, or calls showServerError when parsing
 * fails. The progress dialog is shown here and hidden by the callback on both success and failure.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.adapters.SubscriptionsListAdapter;
import com.selviLix.android.data.Subscription;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class BoltSubscriptionsActivity extends BoltBaseActivity {

    private ProgressDialog progressDialog;
    private RecyclerView subscriptionsRecyclerView;

    /**
     * Only sets up the list and the back button; the data arrives later, through onResume.
     */
    private void initRecyclerView() {
        subscriptionsRecyclerView = findViewById(R.id.bolt_subscriptions_list_recycler_view);
        subscriptionsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.bolt_subscriptions_list_back_button_image_view).setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * When no token is saved it returns before any dialog or request, and the list stays as it
     * was.
     */
    private void fetchSubscriptions() {

        SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = prefs.getString("user_token_key", null);

        if (userToken == null) {
            return;
        }

        showProgressDialog();
        String bearerToken = "Bearer " + userToken;

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getActiveSubscriptions(BoltSDK.getInstance().getApiKey(), bearerToken);
        call.enqueue(new SubscriptionsCallback(this));
    }

    /**
     * Builds a new adapter on every call, so each result replaces the earlier list instead of
     * adding to it.
     */
    final void showSubscriptions(ArrayList<Subscription> subscriptions) {
        SubscriptionsListAdapter subscriptionsListAdapter = new SubscriptionsListAdapter(subscriptions, this);
        subscriptionsRecyclerView.setAdapter(subscriptionsListAdapter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_subscriptions_activity);
        initialiseAnalytics(getApplicationContext());
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume reloads the list whenever the user comes back to this screen, not
        // only on first open.
        fetchSubscriptions();
    }

    /**
     * Hides the dialog, opens the message screen with the server error text, a status of 2 and a
     * show time of 2000, then finishes this screen.
     */
    public void showServerError() {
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
     * Unlike the helpers in BoltServiceProviderActivity, these run on the calling thread, so
     * callers must already be on the UI thread.
     */
    public void showProgressDialog() {
        // A dialog that is already showing is kept, so repeated fetches do not stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field lets the next show build a new dialog.
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }
}
