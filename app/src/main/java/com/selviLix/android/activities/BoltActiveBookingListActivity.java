/*
 * Fetches the signed-in user's bookings when the activity is created, keeps those whose status is
 * "ACTIVE" and lists them in a RecyclerView ordered by start time. onCreate calls fetchBookings,
 * which sends the request and hands the result to BookingsCallback. That callback runs a
 * BookingResponseTask on the UI thread, which fills activeBookings and then calls back into
 * sortBookings, showNoBookingsError or showServerError. The progress dialog shown before the
 * request is hidden by whichever of those paths runs, and again in onDestroy.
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
import com.selviLix.android.adapters.ActiveBookingListAdapter;
import com.selviLix.android.jsonStructures.Booking;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Call;

public class BoltActiveBookingListActivity extends BoltBaseActivity {

    private ProgressDialog progressDialog;

    private final String activeStatus = "ACTIVE";
    private final String pendingPaymentStatus = "PENDING_PAYMENT";
    private final String endedStatus = "ENDED";
    private final String terminatedStatus = "TERMINATED";

    /**
     * Filled by BookingResponseTask with the ACTIVE bookings from the response, which is why it is
     * package-visible; nothing in this class clears it.
     */
    ArrayList<Booking> activeBookings = new ArrayList<>();

    private void fetchBookings(){
        boolean runFetchBookings = true;

        SharedPreferences preferences = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = preferences.getString("user_token_key", null);

        // Without a stored token no request is sent and no dialog or message appears, so the
        // screen stays empty.
        if(userToken == null) runFetchBookings = false;

        if(runFetchBookings){
            showProgressDialog();

            // The stored token has no scheme, so the prefix is added only to the copy sent with
            // this request.
            userToken = "Bearer " + userToken;
            ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
            Call<ResponseBody> call = apiService.getUserBookings(BoltSDK.getInstance().getApiKey(), userToken);
            // The call runs asynchronously; passing this activity lets the callback reach
            // activeBookings and the display and error methods below.
            call.enqueue(new BookingsCallback(this));
        }
    }

    /**
     * Sorts in place, earliest start first: each comparison parses both start times into Joda
     * DateTime objects, so a booking starting at 09:00 comes before one starting at 14:00 on the
     * same day. Called from BookingResponseTask on the UI thread, which displayBookings needs
     * because it touches views.
     */
    final void sortBookings(ArrayList<Booking> bookings){
        Collections.sort(bookings, new Comparator<Booking>() {
            public int compare(Booking bookingOne, Booking bookingTwo) {
                DateTime startDateOne = new DateTime(bookingOne.getStartTime());
                DateTime startDateTwo = new DateTime(bookingTwo.getStartTime());
                return startDateOne.compareTo(startDateTwo);
            }
        });

        displayBookings(bookings);
    }

    final void showNoBookingsError(){
        // Posted to the UI thread because this is reached from callback code; it also hides the
        // dialog, since this path ends the loading state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();

                Intent activityIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle extras = new Bundle();
                extras.putString("error_text_message", BoltActiveBookingListActivity.this.getString(R.string.no_bookings_found));
                extras.putInt("error_status", 2);
                extras.putInt("error_message_show_time", 2000);

                activityIntent.putExtras(extras);
                startActivity(activityIntent);
            }
        });
    }

    final void showServerError(){
        // Reached both from BookingsCallback.onFailure and from BookingResponseTask when the
        // response is not usable, so it posts its work to the UI thread and dismisses the dialog
        // first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();

                Intent activityIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle extras = new Bundle();
                extras.putString("error_text_message", BoltActiveBookingListActivity.this.getString(R.string.server_error));
                extras.putInt("error_status", 2);
                extras.putInt("error_message_show_time", 2000);

                activityIntent.putExtras(extras);
                startActivity(activityIntent);

            }
        });
    }

    /* DISPLAY AND HIDE PROGRESS DIALOG */

    private void showProgressDialog(){

        // Returns early when a dialog is already visible, so repeated calls never stack a second
        // dialog.
        if(progressDialog != null){
            if(progressDialog.isShowing()){
                return;
            }
        }

        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(BoltActiveBookingListActivity.this.getString(R.string.please_wait));

        // The dialog is built either way but shown only while the activity is not finishing, so no
        // window is attached to a screen that is going away.
        if(!BoltActiveBookingListActivity.this.isFinishing()){
            progressDialog.show();
        }

    }

    /**
     * Package-visible so BookingResponseTask can call it. It does nothing when no dialog is
     * showing; a dialog that exists but is not showing keeps its reference.
     */
    final void hideProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /* DISPLAY BOOKINGS */

    private void displayBookings(ArrayList<Booking> bookings){
        // Builds a new adapter and layout manager each time; it expects the layout set in onCreate
        // to contain the recycler view.
        ActiveBookingListAdapter activeBookingListAdapter = new ActiveBookingListAdapter(bookings, this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.bolt_active_booking_list_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(activeBookingListAdapter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_active_booking_activity);
        initialiseAnalytics(getApplicationContext());

        fetchBookings();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        hideProgressDialog();
        super.onDestroy();
    }
}
