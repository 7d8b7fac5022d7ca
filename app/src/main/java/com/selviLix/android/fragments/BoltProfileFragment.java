/*
 * Shows the user's profile screen: contact details, a row of buttons that each open another
 * screen, and an active-booking card that is visible only while a stored booking has not yet
 * ended. onCreateView inflates the layout, reads the buy URL from the SDK, binds the views and
 * starts a one-second timer. Each tick runs ProfileRefreshTask on the timer thread, which posts
 * UiRefreshRunnable to the UI thread, which calls updateActiveBookingCard. The card refresh and
 * the active-booking button both read the same JSON booking list stored under
 * "activeChargerBookingKey" in the "userPrefs" shared preferences. The timer is cancelled in
 * onDestroy.
 */
package com.selviLix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltActiveBookingListActivity;
import com.selviLix.android.activities.BoltBookingHistoryActivity;
import com.selviLix.android.activities.BoltBuyChargerEcommerceActivity;
import com.selviLix.android.activities.BoltChargerControlActivity;
import com.selviLix.android.activities.BoltCustomerSupportDetailsActivity;
import com.selviLix.android.activities.BoltEarningsActivity;
import com.selviLix.android.activities.BoltMyChargerActivity;
import com.selviLix.android.activities.BoltPaymentAccountListActivity;
import com.selviLix.android.activities.BoltSubscriptionsActivity;
import com.selviLix.android.jsonStructures.Booking;
import com.selviLix.android.data.User;
import com.selviLix.android.sdk.BoltSDK;
import com.selviLix.android.utilities.general.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Timer;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class BoltProfileFragment extends BoltBaseFragment {

	/**
	 * Set in onCreateView and used for every view lookup, so bindViews and updateActiveBookingCard
	 * only work after the layout has been inflated.
	 */
	private View rootView;
	/**
	 * Read once per onCreateView; bindViews hides the buy charger row when it is null or empty.
	 */
	private String buyUrl;
	/**
	 * Kept so the previous timer can be cancelled before a new one is created, and again in
	 * onDestroy.
	 */
	private Timer refreshTimer;

	public BoltProfileFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.bolt_profile_fragment, container, false);
		initialiseAnalytics(getActivity());

		// Get the buy url
		buyUrl = BoltSDK.getInstance().getBuyUrl();

		// Bind view listeners
		bindViews();

		// Start refresh timer
		startRefreshTimer();

		return rootView;
	}

	private void startRefreshTimer(){
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		// A delay of 0 and a period of 1000 ms run the first check at once and then every second,
		// on the Timer's own background thread rather than the UI thread.
		refreshTimer.scheduleAtFixedRate(new ProfileRefreshTask(this), 0, 1000);
	}

	@Override
	public void onDestroy() {
		// cancel stops all future runs; purge then drops the cancelled task from the timer's
		// queue.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}
		super.onDestroy();
	}

	/**
	 * Package-private so UiRefreshRunnable can call it, and it must run on the UI thread because
	 * it changes view visibility. It counts stored bookings whose end time is still in the future
	 * and shows the card when the count is at least one. Example: bookings ending at 10:00 and
	 * 12:00, checked at 11:00, give a count of 1 and a visible card; checked at 12:30 they give 0
	 * and the card is hidden.
	 */
	final void updateActiveBookingCard() {

		// The timer keeps firing while the fragment may have no activity, and without one the
		// preferences cannot be read.
		if (getActivity() == null) {
			return;
		}

		// Update the active recent booking card
		String bookingsJson = getActivity().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("activeChargerBookingKey", null);

		if (bookingsJson != null) {
			try {
				// The TypeToken keeps the generic element type so Gson builds Booking objects for
				// the list.
				ArrayList<Booking> bookings = new Gson().fromJson(bookingsJson, new TypeToken<ArrayList<Booking>>() {
				}.getType());

				int numOfBookings = 0;

				for (Booking booking : bookings) {
					// An end time that is null or not ISO 8601 throws here and is handled by the
					// catch below.
					DateTime endTime = ISODateTimeFormat.dateTimeParser().parseDateTime(booking.getEndTime());
					// The comparison is strict, so a booking whose end time is exactly now is
					// counted as ended.
					if (new DateTime().isBefore(endTime.toInstant())) {
						numOfBookings += 1;
					}
				}

				if (numOfBookings > 0) {
					rootView.findViewById(R.id.bolt_profile_active_booking_card_view).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.bolt_profile_active_booking_card_view).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// Any parse failure, including a stored JSON value of null that yields a null
				// list, hides the card instead of letting the exception escape the UI-thread
				// refresh.
				rootView.findViewById(R.id.bolt_profile_active_booking_card_view).setVisibility(View.GONE);
			}

		} else {
			rootView.findViewById(R.id.bolt_profile_active_booking_card_view).setVisibility(View.GONE);
		}
	}




	/**
	 * Click listeners are attached before the user check, so every button still works when no user
	 * is stored.
	 */
	private void bindViews() {

		// Active booking button
		rootView.findViewById(R.id.bolt_profile_active_booking_relative_layout).setOnClickListener(v -> onActiveBookingClick());

		// Booking history button
		rootView.findViewById(R.id.bolt_profile_booking_history_relative_layout).setOnClickListener(v -> openBookingHistory());

		// My chargers button
		rootView.findViewById(R.id.bolt_profile_my_chargers_relative_layout).setOnClickListener(v -> openMyChargers());

		// Earnings button
		rootView.findViewById(R.id.bolt_profile_earnings_relative_layout).setOnClickListener(v -> openEarnings());

		// Buy charger button
		rootView.findViewById(R.id.bolt_profile_buy_charger_relative_layout).setOnClickListener(v -> openBuyCharger());

		// My subscriptions button
		rootView.findViewById(R.id.bolt_profile_my_subscriptions_relative_layout).setOnClickListener(v -> openSubscriptions());

		// Hide buy charger button if no buy url is set
		if (buyUrl == null || buyUrl.isEmpty()) {
			// The listener stays attached; only the row is hidden.
			rootView.findViewById(R.id.bolt_profile_buy_charger_relative_layout).setVisibility(View.GONE);
		}

		// Payment account button
		rootView.findViewById(R.id.bolt_profile_payment_account_relative_layout).setOnClickListener(v -> openPaymentAccounts());

		// Customer support button
		rootView.findViewById(R.id.bolt_profile_customer_support_relative_layout).setOnClickListener(v -> openCustomerSupport());

		// With no stored user the method returns here, leaving the email, phone, name and version
		// labels as the layout defines them.
		User user = PrefUtils.getInstance(getActivity()).getUserObjectFromPrefs();
		if (user == null) {
			return;
		}

		// Set email
		if (user.getEmail() != null && !user.getEmail().isEmpty()) {
			((TextView) rootView.findViewById(R.id.bolt_profile_email_text_view)).setText(user.getEmail());
		}

		// Set contact number
		if (user.getPhone() != null && !user.getPhone().isEmpty()) {
			((TextView) rootView.findViewById(R.id.bolt_profile_phone_text_view)).setText(user.getPhone());
		}

		// Set name
		String name = "";

		// Example: first name "X" and last name "Y" give "X Y"; only a last name "Y" gives " Y"
		// with a leading space; neither gives an empty label.
		if (user.getFirstName() != null && !user.getFirstName().isEmpty()) {
			name = name + user.getFirstName();
		}

		if (user.getLastName() != null && !user.getLastName().isEmpty()) {
			name = name + " " + user.getLastName();
		}

		((TextView) rootView.findViewById(R.id.bolt_profile_name_text_view)).setText(name);

		// Set version number
		((TextView) rootView.findViewById(R.id.bolt_profile_version_number_text_view)).setText(getString(R.string.module_version_name));
	}

	/**
	 * Filters the stored bookings with the same end-time test as updateActiveBookingCard. Exactly
	 * one valid booking opens charger control for it, more than one opens the active booking list,
	 * and none (or no stored list) does nothing.
	 */
	private void onActiveBookingClick() {

		if (getActivity() == null) {
			return;
		}

		// Get the stored active bookings
		String bookingsJson = getActivity().getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("activeChargerBookingKey", null);
		if (bookingsJson == null) {
			return;
		}

		ArrayList<Booking> bookings = new Gson().fromJson(bookingsJson, new TypeToken<ArrayList<Booking>>() {
		}.getType());

		ArrayList<Booking> validBookings = new ArrayList<>();
		for (Booking booking : bookings) {
			DateTime endTime = ISODateTimeFormat.dateTimeParser().parseDateTime(booking.getEndTime());
			if (new DateTime().isBefore(endTime.toInstant())) {
				validBookings.add(booking);
			}
		}

		if (validBookings.size() == 1) {
			// The chosen booking is serialised back to JSON so it can travel as a string extra.
			openChargerControl(new Gson().toJson(validBookings.get(0)));
		} else if (validBookings.size() > 1) {
			openActiveBookingList();
		}
	}

	private void openChargerControl(String booking) {
		Intent intent = new Intent(getActivity(), BoltChargerControlActivity.class);
		intent.putExtra("bookingObjectArgKey", booking);
		startActivity(intent);
	}

	/**
	 * This and the open methods below start their activities without any extras, unlike
	 * openChargerControl.
	 */
	private void openActiveBookingList() {
		Intent intent = new Intent(getActivity(), BoltActiveBookingListActivity.class);
		startActivity(intent);
	}

	private void openBookingHistory() {
		Intent intent = new Intent(getActivity(), BoltBookingHistoryActivity.class);
		startActivity(intent);
	}

	private void openMyChargers() {
		Intent intent = new Intent(getActivity(), BoltMyChargerActivity.class);
		startActivity(intent);
	}

	private void openEarnings() {
		Intent intent = new Intent(getActivity(), BoltEarningsActivity.class);
		startActivity(intent);
	}

	private void openBuyCharger() {
		Intent intent = new Intent(getActivity(), BoltBuyChargerEcommerceActivity.class);
		startActivity(intent);
	}

	private void openPaymentAccounts() {
		Intent intent = new Intent(getActivity(), BoltPaymentAccountListActivity.class);
		startActivity(intent);
	}

	private void openSubscriptions() {
		Intent intent = new Intent(getActivity(), BoltSubscriptionsActivity.class);
		startActivity(intent);
	}

	private void openCustomerSupport() {
		Intent intent = new Intent(getActivity(), BoltCustomerSupportDetailsActivity.class);
		startActivity(intent);
	}

}
