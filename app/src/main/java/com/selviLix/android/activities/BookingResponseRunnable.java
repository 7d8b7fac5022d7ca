/*
 * Parses the booking-creation reply on the UI thread and routes by the status the server returns.
 * ACTIVE opens charger control with the booking JSON, and PENDING_PAYMENT starts the cashfree
 * step. Any other status, a reply without data, or any parse or lookup exception ends in
 * showServerError.
 */
package com.selviLix.android.activities;

import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Response;

class BookingResponseRunnable implements Runnable {
    final BookingCallback callback;
    final Response response;

    BookingResponseRunnable(BookingCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            String jsonResponseBody = ((ResponseBody) response.body()).string();
            JsonParser parser = new JsonParser();
            JsonElement jsonObjectElement = parser.parse(jsonResponseBody);
            JsonObject jsonObject = jsonObjectElement.getAsJsonObject();
            if (jsonObject.has("data")) {
                JsonObject dataJsonObject = jsonObject.getAsJsonObject("data");
                Gson gson = new Gson();
                // Stored on the activity because onActivityResult later needs booking.getId() to
                // update this same booking after cashfree returns.
                callback.activity.booking = gson.fromJson(dataJsonObject.toString(), Booking.class);
                if (callback.activity.booking.getStatus().equals("ACTIVE")) {
                    callback.activity.openChargerControl(dataJsonObject.toString());
                } else if (callback.activity.booking.getStatus()
                        .equals("PENDING_PAYMENT")) { //cashfree
                    // The booking id doubles as the cashfree order id, while the token and vendor
                    // split come from the booking's payment info.
                    callback.activity.proceedToCashfreePayment(
                            callback.activity.booking.getPaymentInfo().getCftoken(),
                            callback.activity.booking.getId(),
                            callback.activity.booking.getPaymentInfo().getVendorSplit());
                } else {
                    callback.activity.showServerError();
                }
            } else {
                callback.activity.showServerError();
            }
        } catch (Exception e) {
            callback.activity.showServerError();
        }
    }
}
