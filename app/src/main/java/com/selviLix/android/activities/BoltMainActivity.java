/*
 * Shows a three-tab pager (Search, Scan, Profile). On each resume it fetches the user's bookings
 * and owned chargers from the API and starts a Bluetooth LE scan. UserBookingsCallback stores the
 * ACTIVE bookings as JSON in "userPrefs". The badge and its click handler read that list back and
 * count the bookings whose end time is still ahead. Each scan runs for a fixed period on a
 * main-looper handler and pings chargers whose advertised name fits the expected pattern. It posts
 * EventBus messages for found devices, tab changes and scan stops.
 */
package com.selviLix.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.selviLix.android.R;
import com.selviLix.android.adapters.BoltMainActivityViewPagerAdapter;
import com.selviLix.android.events.EventBusMessage;
import com.selviLix.android.jsonStructures.Booking;
import com.selviLix.android.jsonStructures.Charger;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The activity is its own tab listener, so tab taps move the pager, while the pager's page
 * listener moves the tabs back when the user swipes.
 */
public class BoltMainActivity extends BoltBaseActivity implements TabLayout.OnTabSelectedListener {
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private LinearLayout activeBookingLayout;
	private TextView activeBookingTextView;
	private ProgressDialog progressDialog;

	private BluetoothLeScannerCompat bleScanner;
	/**
	 * Holds the names of matching chargers seen in the current scan; each scan start replaces it,
	 * so each charger is pinged at most once per scan.
	 */
	private HashSet<String> foundDevices;
	/**
	 * Static, so this flag is shared by every instance of the activity; isBleScanInProgress reads
	 * it.
	 */
	private static boolean bleScanInProgress = false;

	private final String statusActive = "ACTIVE";
	/**
	 * Holds charger UIDs from the owned-chargers call; ids are only ever added, so the set grows
	 * across resumes.
	 */
	private HashSet<String> ownedChargerIds = new HashSet<>();

	/**
	 * Created in initBluetooth on the main looper; it carries both the scan-retry runnable and the
	 * scan-stop runnable.
	 */
	private Handler handler;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bolt_main_activity);

		initialiseAnalytics(getApplicationContext());

		// Must run in onCreate, because the startScan in onResume uses the handler and scanner
		// created here.
		initBluetooth();
		initViews();
	}

	private void initViews() {
		activeBookingLayout = findViewById(R.id.bolt_main_active_booking_layout);
		activeBookingTextView = findViewById(R.id.bolt_main_active_booking_text_view);
		activeBookingLayout.setOnClickListener(v-> openActiveBookingOrList());
		setupTabs();
	}

	/**
	 * Keeps the stored bookings whose end time is after now. Exactly one opens charger control
	 * with that booking as JSON, two or more open the list, and none does nothing. Example: of
	 * three stored bookings, one ended an hour ago and two end tonight, so the list opens.
	 */
	private void openActiveBookingOrList() {
		SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		String serialized = prefs.getString("activeChargerBookingKey", null);

		// Nothing is stored until a bookings reply has been saved, so until then the tap does
		// nothing.
		if (serialized == null) return;

		ArrayList<Booking> bookings = new Gson().fromJson(serialized, new TypeToken<ArrayList<Booking>>(){}.getType());
		ArrayList<Booking> newBookings = new ArrayList<>();

		for (Booking b : bookings
		) {
			DateTime endTime = ISODateTimeFormat.dateTimeParser().parseDateTime(b.getEndTime());
			DateTime currentTime = new DateTime();
			if (currentTime.isBefore(endTime.toInstant())) {
				newBookings.add(b);
			}
		}

		if (newBookings.size() == 1) {
			String jsonString = new Gson().toJson(newBookings.get(0));
			openChargerControl(jsonString);
		} else if (newBookings.size() > 1){
			openActiveBookingList();
		}
	}

	private void openActiveBookingList() {
		startActivity(new Intent(getApplicationContext(), BoltActiveBookingListActivity.class));
	}

	/**
	 * Builds one custom tab view per title with the icon at the same index, so tabIcons and
	 * tabTitles must stay the same length.
	 */
	private void setupTabs() {
		int[] tabIcons = {
				R.drawable.ic_svg_charging_pin_green,
				R.drawable.ic_scan_green,
				R.drawable.ic_bullet_list_green
		};

		CharSequence[] tabTitles = {"Search", "Scan", "Profile"};
		tabLayout = findViewById(R.id.bolt_main_tab_layout);
		for (int i = 0; i < tabTitles.length; i++) {
			View tabView = getLayoutInflater().inflate(R.layout.tab_custom_view, null);

			View img = tabView.findViewById(R.id.icon);
			img.setBackgroundResource(tabIcons[i]);

			tabLayout.addTab(tabLayout.newTab().setCustomView(tabView));
		}

		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		viewPager = findViewById(R.id.bolt_main_view_pager);
		// With three pages, a limit of two keeps every page alive whichever one is shown.
		viewPager.setOffscreenPageLimit(2);
		BoltMainActivityViewPagerAdapter adapter = new BoltMainActivityViewPagerAdapter(getSupportFragmentManager(), tabTitles, tabLayout.getTabCount(), tabIcons, this);
		viewPager.setAdapter(adapter);

		viewPager.addOnPageChangeListener(
				new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					/* Do nothing */
					}

					@Override
					public void onPageSelected(int position) {
						// Keeps the selected tab in step when the user swipes between pages.
						tabLayout.getTabAt(position).select();
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					/* Do nothing */
					}
				}
		);

		tabLayout.addOnTabSelectedListener(this);

		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = getTheme();
		// The indicator colour comes from a theme attribute, so each theme can set its own.
		theme.resolveAttribute(R.attr.colorSelectedTabIndicator, typedValue, true);
		int color = typedValue.data;
		tabLayout.setSelectedTabIndicatorColor(color);


		tabLayout.getTabAt(0).select();

		// The TabLayout's first child is taken as the strip that holds the tab views; dividers are
		// added only when it is a LinearLayout.
		View tabStrip = tabLayout.getChildAt(0);
		if (tabStrip instanceof LinearLayout) {
			theme.resolveAttribute(R.attr.colorTabDivider, typedValue, true);
			int dividerColor = typedValue.data;
			LinearLayout tabStripLayout = (LinearLayout) tabStrip;
			tabStripLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(dividerColor);
			// A 2 by 1 pixel shape that the strip draws between each pair of tabs at the strip's
			// height.
			drawable.setSize(2, 1);
			tabStripLayout.setDividerDrawable(drawable);
		}
	}

	/**
	 * Without a saved token nothing is requested. Otherwise the badge is refreshed from the stored
	 * list at once and the progress layout is shown. UserBookingsCallback hides it again and
	 * rewrites the stored list when the reply arrives.
	 */
	private void fetchUserBookings() {
		SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		String userToken = prefs.getString("user_token_key", null);
		if (userToken == null) return;

		updateActiveBookingBadge(true);
		setProgressVisible(true);
		String authHeader = "Bearer " + userToken;
		ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

		Call<ResponseBody> call = apiService.getUserBookings(BoltSDK.getInstance().getApiKey(), authHeader);
		call.enqueue(new UserBookingsCallback(this));
	}

	private void openChargerControl(String bookingObjectArgumentKey) {
		Intent chargerActivity = new Intent(this, BoltChargerControlActivity.class);
		chargerActivity.putExtra("bookingObjectArgKey", bookingObjectArgumentKey);
		startActivity(chargerActivity);
	}

	/**
	 * Package-private so that the runnables posted by UserBookingsCallback can hide the progress
	 * layout.
	 */
	void setProgressVisible(boolean visible) {
		int viewState = visible ? View.VISIBLE : View.INVISIBLE;
		findViewById(R.id.bolt_main_progress_bar_layout).setVisibility(viewState);
	}

	/**
	 * Visibility comes from the stored list and the selected tab. The badge shows the count of
	 * bookings ending after now, but only when that count is above zero and tab 0 is selected or
	 * the tab layout is not built yet. Example: two of three bookings still running on tab 0 gives
	 * the text "2", visible; on tab 1 the badge is hidden.
	 */
	void updateActiveBookingBadge(boolean show) {
		int visibility = show ? View.VISIBLE : View.INVISIBLE;
		int bookingCount = 0;
		SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		String activeChargerBookingsJson = prefs.getString("activeChargerBookingKey", null);
		try {
			if (activeChargerBookingsJson != null) {
				ArrayList<Booking> bookings = new Gson().fromJson(activeChargerBookingsJson, new TypeToken<ArrayList<Booking>>(){}.getType());
				for (Booking booking : bookings) {
					DateTime endTime = ISODateTimeFormat.dateTimeParser().parseDateTime(booking.getEndTime());
					DateTime currentTime = new DateTime();
					if (currentTime.isBefore(endTime.toInstant())) {
						bookingCount += 1;
					}
				}
				if (bookingCount > 0) {
					activeBookingTextView.setText(String.valueOf(bookingCount));
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
			} else {
				visibility = View.INVISIBLE;
			}

			if (tabLayout != null && tabLayout.getSelectedTabPosition() != 0) {
				visibility = View.INVISIBLE;
			}
			activeBookingLayout.setVisibility(visibility);
		} catch (Exception e) {
			// Malformed JSON or an end time that cannot be parsed hides the badge instead of
			// throwing.
			visibility = View.INVISIBLE;
			activeBookingLayout.setVisibility(visibility);
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		viewPager.setCurrentItem(tab.getPosition(), true);
		// The tab index is appended to the message text so listeners can tell which tab was
		// chosen.
		EventBus.getDefault().post(new EventBusMessage("gen_event_tab_change-1del-1m-1ter" + tab.getPosition()));
		// Tab 0 is the only tab on which the booking badge may appear.
		if (tab.getPosition() != 0) {
			updateActiveBookingBadge(false);
		} else {
			updateActiveBookingBadge(true);
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) { }

	@Override
	public void onTabReselected(TabLayout.Tab tab) { }

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume fetches bookings and owned chargers again and restarts the scan, so
		// returning to this screen refreshes all three.
		fetchUserBookings();
		fetchOwnedChargers();
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				enableBluetooth();
			}
		}
		startScan();
	}

	/**
	 * Switching the adapter on needs BLUETOOTH_CONNECT from API 31 on; without it the scan only
	 * waits for the user to switch Bluetooth on.
	 */
	private void enableBluetooth() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
			BluetoothAdapter.getDefaultAdapter().enable();
		}
	}

	public HashSet<String> getOwnedChargerIdHashSet() {
		return ownedChargerIds;
	}

	/**
	 * No adapter means an immediate return. An adapter that is off is asked to switch on, and the
	 * call retries in five seconds. An adapter that is on starts a fresh scan when coarse location
	 * is granted and schedules its stop after scanPeriod.
	 */
	public synchronized void startScan() {
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			return;
		}

		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			enableBluetooth();
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					startScan();
				}
			};
			// This retry repeats every 5000 ms for as long as the adapter stays off.
			handler.postDelayed(r, 5000);
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Without coarse location no scan starts and no retry is scheduled.
				return;
			}
			// Stopping first keeps the callback registered only once when a scan is already
			// running.
			stopScan();
			bleScanInProgress = true;
			// A fresh set for each scan, so a charger seen in an earlier scan is pinged again.
			foundDevices = new HashSet<>();
			bleScanner.startScan(
					scanCallback
					);

			// Stop the scan after the scan period if it is still running
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					if (bleScanInProgress) {
						stopScan();
					}
				}
			};
			// Clearing pending runnables drops any earlier stop timer or retry, so only this 30000
			// ms stop remains queued.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(r, scanPeriod);
		}
	}

	public boolean isBleScanInProgress() {
		return bleScanInProgress;
	}

	public void showProgressDialog() {
		// A dialog already on screen is kept, so repeated calls show only one.
		if (progressDialog != null && progressDialog.isShowing()) return;
		progressDialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.please_wait));
		if (!isFinishing()) {
			progressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Scan length in milliseconds: 30000 ms is 30 seconds.
	 */
	private final long scanPeriod = 30000;

	private ScanCallback scanCallback = new ScanCallback() {
		// Every device with a non-empty address is announced on EventBus; only names of the form
		// BOLT_ plus twelve characters are also pinged. Example: "BOLT_ABCDEF123456" splits into
		// two parts and the second is 12 long, so it is pinged once per scan; "BOLT_A_B" splits
		// into three parts and is skipped.
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Timber.d("Device found : " + result.getDevice().getAddress());
			if (result.getDevice() != null) {
				if (result.getDevice().getAddress() != null) {
					if (!result.getDevice().getAddress().isEmpty()) {
						String deviceAddress = result.getDevice().getAddress();
						String deviceName;
						if ((deviceName = result.getDevice().getName()) != null) {
							if (!deviceName.isEmpty()) {
								String[] nameComponents = deviceName.split("_");
								if (nameComponents.length == 2) {
									if (nameComponents[0].equals("BOLT") && nameComponents[1].length() == 12) {
										if (foundDevices == null) {
											foundDevices = new HashSet<>();
										}
										if (!foundDevices.contains(deviceName)) {
											// The full advertised name is sent as the charger id.
											pingCharger(deviceName);
										}
										foundDevices.add(deviceName);
									}
								}
							}
						}

						EventBus.getDefault().post(
								new EventBusMessage(
										"ble_event_device_found-1del-1m-1ter" + deviceAddress
								)
						);
					}
				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
		}

		@Override
		public void onScanFailed(int errorCode) {
		}
	};

	/**
	 * Posts the stop event even when no scan was running, as happens on the first startScan.
	 */
	private void stopScan() {
		bleScanner.stopScan(scanCallback);
		bleScanInProgress = false;
		EventBus.getDefault().post(new EventBusMessage("ble_event_scan_stop"));
	}

	@Override
	protected void onPause() {
		// Dismisses the dialog before the activity leaves the foreground.
		hideProgressDialog();
		super.onPause();
	}

	private void initBluetooth() {
		// Runnables posted to this handler run on the main thread.
		handler = new Handler(getMainLooper());
		bleScanner = BluetoothLeScannerCompat.getScanner();
	}

	/**
	 * The reply is only logged; failures and a missing body are swallowed.
	 */
	private void pingCharger(String chargerId) {
		SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		String userToken = prefs.getString("user_token_key", null);
		if (userToken == null) return;

		String authHeader = "Bearer " + userToken;
		ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

		Timber.d("pinging for : " + chargerId);
		Call<ResponseBody> call = apiService.pingCharger(chargerId, BoltSDK.getInstance().getApiKey(), authHeader);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					String raw = response.body().string();
					Timber.d("ping response : " + raw);
				} catch (Exception e) { }
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) { }
		});
	}

	/**
	 * Adds the UID of each charger in the reply's "data" array to ownedChargerIds. A reply without
	 * "data" leaves the set unchanged, and a parse error stops any further adding.
	 */
	private void fetchOwnedChargers() {
		SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		String userToken = prefs.getString("user_token_key", null);
		if (userToken == null) return;

		String authHeader = "Bearer " + userToken;
		ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

		Call<ResponseBody> call = apiService.getMyChargers(BoltSDK.getInstance().getApiKey(), authHeader);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					String rawResponse = response.body().string();
					JsonParser parser = new JsonParser();
					JsonObject jsonObject = parser.parse(rawResponse).getAsJsonObject();
					if (!jsonObject.has("data")) {
						return;
					}

					JsonArray chargers = jsonObject.getAsJsonArray("data");

					if (ownedChargerIds == null) {
						ownedChargerIds = new HashSet<>();
					}

					for ( JsonElement e : chargers ) {
						Charger c = new Gson().fromJson(e.getAsJsonObject().toString(), Charger.class);
						ownedChargerIds.add(c.getUID());
					}
				} catch (Exception e) { }
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) { }
		});
	}

	@Override
	protected void onDestroy() {
		// Pending runnables are removed first, so a queued retry cannot start a new scan after the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);
		stopScan();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
