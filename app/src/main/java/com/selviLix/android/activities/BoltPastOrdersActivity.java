/*
 * Shows the signed-in user's past orders in a list, newest first. onCreate inflates the layout and
 * wires the support and back buttons. fetchPastOrders then enqueues the request with a
 * PastOrdersCallback, and its ResponseHandler calls back into displayOrders, showNoOrdersMessage
 * or showServerError. The progress dialog is the shared state: fetchPastOrders shows it and each
 * outcome hides it. Both show and hide post to the UI thread, so callers on any thread can use
 * them.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.adapters.PastOrderListAdapter;
import com.selviLix.android.jsonStructures.Order;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Call;

public class BoltPastOrdersActivity extends BoltBaseActivity {
    /**
     * Set by showProgressDialog and cleared by hideProgressDialog after dismissal.
     */
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;


    private void setupClickListeners() {
        findViewById(R.id.bolt_past_order_support_button).setOnClickListener(view -> {
            // ACTION_DIAL only prefills the dialer; the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            String urlToSupportNum = "tel:+915550100000";
            intent.setData(Uri.parse(urlToSupportNum));
            startActivity(intent);
        });
        findViewById(R.id.bolt_past_order_list_back_button_image_view).setOnClickListener(view -> BoltPastOrdersActivity.this.finish());
    }




    private void fetchPastOrders(){
        SharedPreferences sharedPreferences=getSharedPreferences("userPrefs",Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("user_token_key", null);
        // With no stored token the method returns before the dialog or the request, which leaves
        // an empty list with no message.
        if(token==null){
            return;
        }
        showProgressDialog();
        token = "Bearer " + token;
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The SDK API key and the Bearer-prefixed token go with the request; enqueue runs it
        // asynchronously instead of blocking this thread.
        Call<ResponseBody> call = apiService.getPastOrders(BoltSDK.getInstance().getApiKey(), token);
        call.enqueue(new PastOrdersCallback(this));
    }


    /**
     * Reached through OrderListDisplayer on the UI thread with a non-empty list; it sorts that
     * list in place and installs a new adapter on each call.
     */
    final void  displayOrders(ArrayList<Order> orders){
        // Newest orders first
        Collections.sort(orders, (a,b)->{
            DateTime date1 = new DateTime(a.getCreatedAt());
            DateTime date2 = new DateTime(b.getCreatedAt());
            // Comparing b's date against a's reverses the natural order, so a later creation time
            // sorts first.
            return date2.compareTo(date1);
        });
        findViewById(R.id.bolt_past_order_list_back_button_image_view).setOnClickListener(view -> BoltPastOrdersActivity.this.finish());
        recyclerView = findViewById(R.id.bolt_past_order_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        PastOrderListAdapter pastOrderListAdapter = new PastOrderListAdapter(orders, this);
        recyclerView.setAdapter(pastOrderListAdapter);
    }

    final void showNoOrdersMessage(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                // This screen stays open beneath the message activity, which receives the text, a
                // status and a show time.
                bundle.putString("error_text_message", getString(R.string.no_past_orders));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    final void showServerError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                // Reached on a transport failure, a non-200 reply or a body that fails to parse.
                bundle.putString("error_text_message", getString(R.string.server_error));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }



    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The early return stops repeated calls from stacking dialogs; the dialog is not
                // cancelable, so only hideProgressDialog removes it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                progressDialog = null;
                progressDialog = new ProgressDialog(BoltPastOrdersActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_wait));
                if (!isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    final void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Nulling lets the next show build a fresh dialog.
                    progressDialog = null;
                }
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_past_order_activity);
        initialiseAnalytics(getApplicationContext());
        // Listener setup needs the layout from setContentView; the fetch starts last.
        setupClickListeners();
        fetchPastOrders();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog left open if the screen closes mid-request.
        hideProgressDialog();
        super.onDestroy();
    }
}
