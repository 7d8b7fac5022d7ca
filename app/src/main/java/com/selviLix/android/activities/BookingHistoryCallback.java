/*
 * Receives the outcome of the booking-history request for BoltBookingHistoryActivity. A response
 * goes to BookingHistoryResponseTask on the UI thread, and a failure shows the server-error
 * screen.
 */
package com.selviLix.android.activities;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class BookingHistoryCallback implements Callback<ResponseBody> {

    final BoltBookingHistoryActivity activity;

    BookingHistoryCallback(BoltBookingHistoryActivity boltBookingHistoryActivity) {
        activity = boltBookingHistoryActivity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        activity.runOnUiThread(new BookingHistoryResponseTask(this, response));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showServerError();
    }

}
