/*
 * Shows the user's coupons fetched from the server and returns a chosen one to the caller. Each
 * onResume reads the stored auth token, shows a blocking progress dialog and enqueues a request
 * whose CouponResponseCallback later hides that dialog and either passes the parsed list to
 * showCoupons or calls showServerError. The progress dialog field is shared between this activity
 * and that callback. returnCouponInResult serializes a coupon to JSON under COUPON_JSON_KEY, sets
 * RESULT_OK and finishes.
 */
package com.selviLix.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.adapters.CouponListAdapter;
import com.selviLix.android.data.Coupon;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.gson.Gson;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class BoltApplyCouponActivity extends BoltBaseActivity {


    /**
     * The caller reads the chosen coupon from the result intent under this key, as a JSON string.
     */
    public static final String COUPON_JSON_KEY = "coupon_json_key";

    private ProgressDialog progressDialog;
    private RecyclerView couponRecyclerView;


    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_apply_coupon_activity);
        initialiseAnalytics(getApplicationContext());


        setupViews();
    }


    private void setupViews(){
        couponRecyclerView = findViewById(R.id.bolt_apply_coupon_list_recycler_view);
        couponRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.bolt_apply_coupon_list_back_button_image_view)
                .setOnClickListener(view -> finish());
    }


    private void loadCoupons(){
        SharedPreferences userPrefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String authToken = userPrefs.getString("user_token_key", null);

        // With no stored token, no request is sent, no dialog appears and the list keeps whatever
        // adapter it had.
        if (authToken == null) {
            return;
        }

        showProgressDialog();

        // The token goes out as a Bearer credential together with the SDK's API key.
        String headerString = "Bearer " + authToken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.getCoupons(BoltSDK.getInstance().getApiKey(), headerString);
        call.enqueue(new CouponResponseCallback(this));
    }


    private void showProgressDialog() {
        // This guard stops repeated resumes from stacking a second dialog while one is still
        // showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = null;

        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user; it stays until hideProgressDialog runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        // A finishing activity gets no dialog window, though the field still holds the new dialog.
        if(!isFinishing()) {
            progressDialog.show();
        }
    }


    /**
     * This is called by the callback and by onDestroy, and the isShowing check makes a second call
     * do nothing.
     */
    final void hideProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    final void showServerError(){
        // Running on the UI thread lets the callback call this from whatever thread it runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent errorIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bun = new Bundle();
                bun.putString("error_text_message", getString(R.string.server_error));
                bun.putInt("error_status", 2);
                bun.putInt("error_message_show_time", 2000);
                errorIntent.putExtras(bun);
                startActivity(errorIntent);
            }
        });
    }


    final void showCoupons(ArrayList<Coupon> coupons){
        CouponListAdapter adapter = new CouponListAdapter(coupons, this);
        couponRecyclerView.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first one after onCreate, sends a fresh request, so coming
        // back to this screen reloads the list.
        loadCoupons();
    }

    @Override
    protected void onDestroy() {
        // A dialog that is still open is dismissed before the activity is torn down.
        hideProgressDialog();
        super.onDestroy();
    }

    public void returnCouponInResult(Coupon coupon){
        Intent returnIntent = new Intent();
        // Gson writes the coupon's fields as JSON, and the caller must parse this string back into
        // a Coupon.
        returnIntent.putExtra(COUPON_JSON_KEY, new Gson().toJson(coupon));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

}
