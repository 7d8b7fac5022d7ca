/*
 * Handles the user-bookings reply and hides the progress layout first. For a 200 reply it parses
 * the "data" array into bookings, and those with status ACTIVE replace the list stored under
 * "activeChargerBookingKey" in "userPrefs". The main activity reads that list back for its badge.
 * Failures and other status codes only hide the progress.
 */
package com.selviLix.android.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserBookingsCallback implements Callback<ResponseBody> {

	final BoltMainActivity activity;

	UserBookingsCallback( BoltMainActivity act ){
		activity = act;
	}

	@Override
	public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
		activity.runOnUiThread(new HideProgressOnResponseRunnable(this));

		// Example: a "data" array holding an ACTIVE booking, a booking with another status and a
		// second ACTIVE booking stores a list of two.
		if (response.code() == 200 && response.body() != null) {
			try {
				String rawResponse = response.body().string();
				JsonParser parser = new JsonParser();
				JsonObject jsonObject = parser.parse(rawResponse).getAsJsonObject();

				// Without "data" the stored list stays as it was, but the badge is still
				// refreshed.
				if (jsonObject.has("data")) {
					JsonElement dataElement = jsonObject.get("data");
					JsonArray array = dataElement.getAsJsonArray();
					Gson gson = new Gson();
					String bookingsArgsKey = array.toString();

					ArrayList<Booking> bookings = gson.fromJson(
							bookingsArgsKey,
							new TypeToken<ArrayList<Booking>>(){}.getType()
					);

					SharedPreferences prefs = activity.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
					// The key is cleared before filtering, so if a booking's status check throws,
					// the key is left cleared.
					prefs.edit().putString("activeChargerBookingKey", null).apply();

					ArrayList<Booking> newBookings = new ArrayList<>();
					for (Booking b: bookings) {
						if (b.getStatus().equals("ACTIVE")) {
							newBookings.add(b);
						}
					}

					prefs.edit().putString("activeChargerBookingKey", new Gson().toJson(newBookings)).apply();
				}

				// Will be pulled and updated from shared prefs
				activity.updateActiveBookingBadge(true);

			} catch (Exception e) { }

		}
	}

	@Override
	public void onFailure(Call<ResponseBody> call, Throwable t) {
		activity.runOnUiThread(new HideProgressOnFailureRunnable(this));
	}
}
