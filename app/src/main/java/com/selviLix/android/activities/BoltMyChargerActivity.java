/*
 * Shows the signed-in user's chargers in a vertical list, fetched again each time the screen
 * resumes, and opens the QR registration screen from the add button. onCreate wires the views
 * once. Each onResume then reads the stored token and starts an asynchronous request, whose
 * ChargerListCallback hides the progress dialog and either passes the parsed list to showChargers
 * or calls showServerError. Because initViews runs in onCreate, recyclerView is set before any
 * result can reach showChargers.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.adapters.MyChargerListAdapter;
import com.selviLix.android.jsonStructures.Charger;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class BoltMyChargerActivity extends BoltBaseActivity{

    /**
     * Kept as a field so that hideProgressDialog, called from the callback or from onDestroy,
     * dismisses the same dialog that showProgressDialog opened.
     */
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;

    private void initViews(){

        AppCompatActivity mainMenuActivityClass = BoltMyChargerActivity.this;

        View addCharger = findViewById(R.id.bolt_my_charger_list_add_charger_image_view);
        addCharger.setOnClickListener(v-> {
            Intent intent = new Intent(mainMenuActivityClass, BoltScanQrCodeToRegisterChargerActivity.class);
            mainMenuActivityClass.startActivity(intent);
        });

        recyclerView = findViewById(R.id.bolt_my_charger_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        View back = findViewById(R.id.bolt_my_charger_list_back_button_image_view);
        back.setOnClickListener(v-> mainMenuActivityClass.finish());

    }

    private void loadChargers() {

        SharedPreferences sharedPreferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String token = sharedPreferences.getString("user_token_key", null);

        String authHeader;
        // Without a stored token no request is made and no dialog appears, so the list keeps its
        // current adapter or stays empty.
        if (token != null) {
            authHeader = "Bearer " + token;
        } else {
            return;
        }

        showProgressDialog();

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        // Both the SDK API key and the bearer header are sent; enqueue runs the request off the UI
        // thread and reports to ChargerListCallback.
        Call<ResponseBody> call = apiService.getMyChargers(BoltSDK.getInstance().getApiKey(), authHeader);

        // asynchronous call
        call.enqueue(new ChargerListCallback(this));
    }


    void showServerError() {
        BoltMyChargerActivity mainMenuActivityClass = BoltMyChargerActivity.this;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                hideProgressDialog();

                Intent intent = new Intent(mainMenuActivityClass.getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.server_error));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                mainMenuActivityClass.startActivity(intent);
                // Finishing here makes the error screen replace this one instead of sitting on top
                // of it.
                mainMenuActivityClass.finish();
            }
        });

    }

    /**
     * A new adapter is set on each call, so every reload replaces the shown list rather than
     * adding to it.
     */
    void showChargers(ArrayList<Charger> chargers){

        MyChargerListAdapter adapter = new MyChargerListAdapter(chargers, BoltMyChargerActivity.this);
        recyclerView.setAdapter(adapter);

    }



    /**
     * A second call while a dialog is still up, such as a quick return to onResume, keeps that
     * dialog instead of stacking another.
     */
    private void showProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Skipped when the activity is finishing, so no dialog is attached to a closing window.
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    void hideProgressDialog() {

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
        setContentView(R.layout.bolt_my_chargers_activity);

        initialiseAnalytics(getApplicationContext());

        initViews();


    }

    /**
     * Loading here rather than only in onCreate refreshes the list after returning from the
     * registration screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadChargers();
    }

    /**
     * Dismissing first keeps a still-showing dialog from outliving the activity's window.
     */
    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }
}
