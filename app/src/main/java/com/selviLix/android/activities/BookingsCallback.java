/*
 * Receives the booking request result. A response is moved onto the UI thread as a
 * BookingResponseTask; a failure calls the activity's showServerError, which posts itself to the
 * UI thread.
 */
package com.selviLix.android.activities;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

class BookingsCallback implements retrofit2.Callback<ResponseBody> {

    final BoltActiveBookingListActivity activity;

    BookingsCallback(BoltActiveBookingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
        activity.runOnUiThread(new BookingResponseTask(this, response));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showServerError();
    }
}
