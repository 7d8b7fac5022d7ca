/*
 * Parses the reply to a booking status update on the UI thread and acts on the status the server
 * returns, not the one that was requested. ACTIVE opens charger control with the booking JSON.
 * TERMINATED_FAILED_PAYMENT shows a payment-failed message and closes the booking screen. Any
 * other status, a reply without data or a parse exception goes to showServerError.
 */
package com.selviLix.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import retrofit2.Response;

class UpdateBookingResponseRunnable implements Runnable {
    final UpdateBookingCallback callback;
    final Response response;

    UpdateBookingResponseRunnable(UpdateBookingCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        // Dismissed up front so every branch, including the hand-off to charger control, leaves no
        // dialog behind.
        callback.activity.hideProgressDialog();

        try {
            String jsonResponseBody = ((ResponseBody) response.body()).string();
            JsonParser parser = new JsonParser();
            JsonElement jsonObjectElement = parser.parse(jsonResponseBody);
            JsonObject jsonObject = jsonObjectElement.getAsJsonObject();
            if (jsonObject.has("data")) {
                JsonObject dataJsonObject = jsonObject.getAsJsonObject("data");
                Gson gson = new Gson();
                Booking booking = gson.fromJson(dataJsonObject.toString(), Booking.class);
                if (booking.getStatus().equals("ACTIVE")) {
                    // A successful cashfree update reaches charger control the same way a directly
                    // created ACTIVE booking does in BookingResponseRunnable.
                    callback.activity.openChargerControl(dataJsonObject.toString());
                } else if (booking.getStatus().equals("TERMINATED_FAILED_PAYMENT")) {
                    callback.activity.hideProgressDialog();
                    Intent intent = new Intent(callback.activity, GenericMessageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("error_text_message", callback.activity.getString(R.string.payment_failed));
                    bundle.putInt("error_status", 2);
                    bundle.putInt("error_message_show_time", 3000);
                    intent.putExtras(bundle);
                    callback.activity.startActivity(intent);
                    // The message screen is started before finish, so it stays visible after the
                    // booking screen closes.
                    callback.activity.finish();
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
