/*
 * Turns a booking-history response into what BoltBookingHistoryActivity shows, running on the UI
 * thread through BookingHistoryCallback. It dismisses the progress dialog and parses the body's
 * data array into Booking objects. It keeps the ENDED and TERMINATED ones in the activity's
 * completedBookings, then calls showBookings, the no-bookings screen or the server-error screen.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;

class BookingHistoryResponseTask implements Runnable {

    final Response response;
    final BookingHistoryCallback callback;

    BookingHistoryResponseTask(BookingHistoryCallback historyCallback, Response response) {
        this.callback = historyCallback;
        this.response = response;
    }

    @Override
    public void run() {
        callback.activity.hideProgressDialog();
        if (response.code() == 200 && response.body() != null) {
            ResponseBody responseBody = (ResponseBody) response.body();
            try {
                // Any failure reading or parsing the body, or a data value that isn't an array,
                // lands in the catch and shows the server error.
                String responseResult = responseBody.string();
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = jsonParser.parse(responseResult).getAsJsonObject();
                if (jsonObject.has("data")) {
                    String jsonArray = jsonObject.get("data").getAsJsonArray().toString();
                    ArrayList<Booking> bookingArrayList = new Gson().fromJson(jsonArray, new BookingListTypeToken(this).getType());
                    for (Booking mBooking : bookingArrayList) {
                        // Only these two statuses count. A booking with a null status throws and
                        // is reported as a server error.
                        if (mBooking.getStatus().equals("ENDED") || mBooking.getStatus().equals("TERMINATED")) {
                            callback.activity.completedBookings.add(mBooking);
                        }
                    }

                    if (callback.activity.completedBookings.isEmpty()) {
                        callback.activity.showNoBookingsMessage();
                        return;
                    }
                    callback.activity.showBookings(callback.activity.completedBookings);
                }
            } catch (Exception e) {
                callback.activity.showServerError();
            }
        } else {
            callback.activity.showServerError();
        }
    }
}
