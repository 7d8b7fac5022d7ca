/*
 * Reads the bookings reply on the UI thread and keeps only bookings whose status is "ACTIVE".
 * These are stored as a JSON list under "activeChargerBookingKey" in "userPrefs". It then finishes
 * the activity when nothing is stored or the owning callback asked for a forced finish. Any parse
 * error takes the same forced-finish path, so a caller that sets forceFinish gets its activity
 * closed whether or not the reply was usable.
 */
package com.selviLix.android.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;

class ActiveBookingsParser implements Runnable {
    final ActiveBookingsCallback callback;
    final Response response;

    ActiveBookingsParser(ActiveBookingsCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            // string() consumes the body, so it can be read only once; this runs on the UI thread
            // because the callback posted it there.
            String bookings = ((ResponseBody) response.body()).string();
            JsonObject body = new JsonParser().parse(bookings).getAsJsonObject();
            // Without a "data" field the stored list is left as it was, and only the null check
            // and forceFinish below apply.
            if (body.has("data")) {
                String dataArrayString = body.get("data").getAsJsonArray().toString();
                Gson gson = new Gson();
                Type type = new BookingListToken(this).getType();
                // Get bookings list from response
                ArrayList<Booking> bookingList = gson.fromJson(dataArrayString, type);
                // Remove old bookings list from shared preferences
                SharedPreferences.Editor prefsEditor = callback.activity.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit();
                // The key is cleared before filtering, so if the loop below throws, the old list
                // is not left behind.
                prefsEditor.putString("activeChargerBookingKey", null).apply();
                ArrayList<Booking> activeBookingArrayList = new ArrayList<>();
                for (Booking b : bookingList) {
                    // Only an exact "ACTIVE" match is kept; a booking with a null status throws
                    // here and ends in the catch block.
                    if (b.getStatus().equals("ACTIVE")) {
                        activeBookingArrayList.add(b);
                    }
                }
                // Put new active bookings list in shared preferences
                prefsEditor.putString("activeChargerBookingKey", gson.toJson(activeBookingArrayList)).apply();
            }
            // If no active bookings are stored then finish the activity
            String activeBookingsJsonString = callback.activity.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("activeChargerBookingKey", null);
            // An empty filtered list is stored as "[]", not null, so this finishes only when the
            // key was never written, for example after a reply with no "data" field and nothing
            // stored before.
            if (activeBookingsJsonString == null) {
                callback.activity.hideProgressDialog();
                callback.activity.finish();
            }
            // Runs even if the branch above already finished, so a forced fetch always closes the
            // activity once parsing ends.
            if (callback.forceFinish) {
                callback.activity.hideProgressDialog();
                callback.activity.finish();
            }
        } catch (Exception e) {
            // Parse or network-body errors close the activity only for forced fetches; a refresh
            // started from onResume swallows them.
            if (callback.forceFinish) {
                callback.activity.hideProgressDialog();
                callback.activity.finish();
            }
        }
    }
}
