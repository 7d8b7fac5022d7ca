/*
 * Shows one charger's details read from the server. onCreate takes the charger uid from the intent
 * extras and starts the map, and each onResume calls fetchCharger, which sends an authenticated
 * Retrofit request handled by ChargerResponseCallback. That callback stores the parsed charger in
 * the shared charger field and posts ChargerLoadedRunnable, which hides the progress dialog and
 * calls populateDetails to fill the views and place the map marker. The map and the response can
 * arrive in either order, so onMapReady also draws the marker when the charger is already set.
 * Failures go to showServerError, which opens a timed error screen and closes this one.
 */
package com.selviLix.android.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Charger;
import com.selviLix.android.jsonStructures.PaymentAccount;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import okhttp3.ResponseBody;
import retrofit2.Call;

public class BoltViewChargerDetailsActivity extends BoltBaseActivity implements OnMapReadyCallback
{
	private String chargerUid;
	private MapView mapView;
	private GoogleMap gMap;
	private ProgressDialog progressDialog;
	/**
	 * Package-private so ChargerResponseCallback and ChargerLoadedRunnable can set and read it;
	 * null until the first successful fetch, and the edit button does nothing while it is null.
	 */
	Charger charger;
	
	private void bindClickListeners() {
		findViewById(R.id.bolt_view_charger_list_back_button_image_view).setOnClickListener((View.OnClickListener) view -> finish());
		// Passes the loaded charger to the edit screen as a JSON string under
		// chargerJsonObjectKey.
		findViewById(R.id.bolt_view_charger_edit_charger_image_view).setOnClickListener((View.OnClickListener) view -> {
			if(charger == null) {
				return;
			}
			Intent intent = new Intent(getApplicationContext(), BoltEditChargerDetailsActivity.class);
			intent.putExtra("chargerJsonObjectKey", new Gson().toJson(charger));
			startActivity(intent);
		});
	}
	
	/**
	 * The MapView gets the saved state and its onCreate before the lifecycle calls forwarded
	 * below; onMapReady is called later.
	 */
	private void initMapView(Bundle savedInstanceState) {
		mapView= findViewById(R.id.bolt_view_charger_map_view);
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
	}
	
	/**
	 * Replaces whatever is on the map with a single 32 dp charger marker and centres the camera on
	 * it at zoom 14. Returns without drawing while the map is not ready; onMapReady then draws it
	 * from the charger field.
	 */
	private void showChargerOnMap(LatLng latLng) {
		if(gMap == null)
			return;
		
		Bitmap bitmap = loadScaledBitmap(R.drawable.ic_charging_png_green,
				dipsToPixels(32),
				dipsToPixels(32)
		);
		
		gMap.clear();
		
		Marker marker = gMap.addMarker(
				new MarkerOptions()
						.position(latLng)
						.anchor(0.5f, 1.0f) // Bottom center
						.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
		);
		
		CameraPosition position = new CameraPosition.Builder()
				.target(marker.getPosition())
				.zoom(14.0f)
				.build();
		
		gMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
	}
	
	/**
	 * Rounds to the nearest pixel for positive values: 32 dp at density 2.75 gives 88 + 0.5 =
	 * 88.5, which the cast truncates to 88.
	 */
	private int dipsToPixels(float dips)
	{
		return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Decodes the full resource, then scales it to the exact size without keeping the aspect
	 * ratio; false turns off bilinear filtering.
	 */
	private Bitmap loadScaledBitmap(int resId, int widthPx, int heightPx)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		return Bitmap.createScaledBitmap(bitmap, widthPx, heightPx, false);
	}
	
	/**
	 * With an empty uid or no saved user token this returns without a request or progress dialog,
	 * so the screen keeps its current content. Otherwise the dialog stays up until the callback
	 * hides it, on success through ChargerLoadedRunnable or on error through showServerError.
	 */
	private void fetchCharger(String chargerUID) {
		if(chargerUID == null || chargerUID.isEmpty())
			return;
		
		SharedPreferences sharedPreferences = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		String userToken = sharedPreferences.getString("user_token_key", null);
		
		if(userToken == null) {
			return;
		}
		
		showProgressDialog();
		
		String bearerToken = "Bearer " + userToken;
		ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
		// The request carries the charger uid, the SDK's API key and the saved token as a bearer
		// credential; enqueue returns at once and the result goes to the callback.
		Call<ResponseBody> call = apiInterface.getChargerById(chargerUID, BoltSDK.getInstance().getApiKey(), bearerToken);
		call.enqueue(new ChargerResponseCallback(this));
	}
	
	/**
	 * Must run on the UI thread, which ChargerLoadedRunnable ensures. Base charge and hourly cost
	 * come only from the first pricing entry and keep their previous text when pricing is null or
	 * empty.
	 */
	@SuppressLint("SetTextI18n")
	void populateDetails(Charger charger) {
		String usageType = charger.getUsageType();
		String upi = charger.getUpi();
		
		PaymentAccount account = charger.getPaymentMethod();
		
		((TextView) findViewById(R.id.bolt_view_charger_cost_per_unit_electricity_text_view)).setText(String.valueOf(charger.getCostPerUnitElectricity()));
		((TextView) findViewById(R.id.bolt_view_charger_usage_type_text_view)).setText(String.valueOf(charger.getUsageType()));
		
		if(charger.getPricing() != null && !charger.getPricing().isEmpty()) {
			((TextView) findViewById(R.id.bolt_view_charger_base_charge_text_view)).setText(String.valueOf(charger.getPricing().get(0).getBaseAmount()));
			((TextView) findViewById(R.id.bolt_view_charger_charge_per_hour_text_view)).setText(String.valueOf(charger.getPricing().get(0).getUnitCost()));
		}
		
		if(charger.getUpi() != null) {
			((TextView) findViewById(R.id.bolt_view_charger_upi_text_view)).setText((charger.getUpi() == null)? "" : charger.getUpi().trim());
		}
		
		((TextView) findViewById(R.id.bolt_view_charger_contact_name_text_view)).setText((charger.getContactName() == null)? "" : charger.getContactName().trim());
		((TextView) findViewById(R.id.bolt_view_charger_contact_text_view)).setText((charger.getContact() == null)? "" : charger.getContact().trim());
		((TextView) findViewById(R.id.bolt_view_charger_station_name_text_view)).setText((charger.getStationName() == null)? "" : charger.getStationName().trim());
		((TextView) findViewById(R.id.bolt_view_charger_station_address_text_view)).setText((charger.getAddress() == null)? "" : charger.getAddress().trim());
		
		
		// The header reads as a support number for public paid or free chargers, and for other
		// chargers only when a UPI id is set; for example, a null usageType with no UPI gets the
		// owner-phone header.
		if(usageType != null && (usageType.equals("PUBLIC_PAID") || usageType.equals("PUBLIC_FREE"))) {
			((TextView) findViewById(R.id.bolt_view_charger_contact_header_text_view)).setText(getString(R.string.customer_support_number));
		}
		else {
			if(upi != null && !upi.isEmpty()) {
				((TextView) findViewById(R.id.bolt_view_charger_contact_header_text_view)).setText(getString(R.string.customer_support_number));
			}
			else {
				((TextView) findViewById(R.id.bolt_view_charger_contact_header_text_view)).setText(getString(R.string.owner_phone));
			}
		}
		
		// With a payment account, the UPI row is hidden and the CMS fee message is shown. Without
		// one, the account row is hidden. Of these views, only the account row is made visible
		// again on a later call.
		if(account != null)
		{
			findViewById(R.id.bolt_view_charger_upi_linear_layout).setVisibility(View.GONE);
			findViewById(R.id.bolt_view_charger_payment_account_linear_layout).setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.bolt_view_charger_payment_account_text_view)).setText(account.getName());
			
			findViewById(R.id.bolt_view_charger_cms_fee_message_text_view).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.bolt_view_charger_payment_account_linear_layout).setVisibility(View.GONE);
		}
		
		
		showChargerOnMap(new LatLng(charger.getLatitude(), charger.getLongitude()));
	}
	
	/**
	 * Can be called from the network callback on any thread, since it posts to the UI thread. It
	 * opens GenericMessageActivity with the server error text, error status and a 2000 ms
	 * auto-dismiss, then finishes this screen.
	 */
	final void showServerError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("error_text_message", getString(R.string.server_error));
				bundle.putInt("error_status", GenericMessageActivity.STATUS_ERROR);
				bundle.putInt("error_message_show_time", 2000);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * A dialog already showing is kept, so repeated resumes do not stack dialogs. The isFinishing
	 * check skips showing on an activity that is closing.
	 */
	private void showProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null && progressDialog.isShowing())
					return;
				
				progressDialog = null;
				progressDialog = new ProgressDialog(BoltViewChargerDetailsActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.please_wait));
				if(!isFinishing()) {
					progressDialog.show();
				}
			}
		});
	}
	
	/**
	 * The dialog is dropped after dismissal so the next showProgressDialog builds a fresh one.
	 */
	final void hideProgressDialog()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		// Without a charger uid there is nothing to load, so the screen closes before any layout
		// or map is set up; mapView then stays null, which is why onDestroy checks it.
		if(bundle == null || bundle.getString("charger_uid_key", null) == null) {
			finish();
			return;
		}
		
		chargerUid = bundle.getString("charger_uid_key", null);
		
		setContentView(R.layout.bolt_view_charger_details_activity);
		initialiseAnalytics(getApplicationContext());
		bindClickListeners();
		initMapView(savedInstanceState);
	}
	
	@Override
	public void onMapReady(@NonNull GoogleMap googleMap)
	{
		gMap = googleMap;
		// Configures the map, and draws the charger if a fetch has already filled it.
		gMap.clear();
		gMap.getUiSettings().setMapToolbarEnabled(true);
		gMap.getUiSettings().setAllGesturesEnabled(true);
		gMap.getUiSettings().setZoomControlsEnabled(true);
		if(charger != null)
			showChargerOnMap(new LatLng(charger.getLatitude(), charger.getLongitude()));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mapView.onResume();
		// Fetching on every resume reloads the details when the user returns, including from the
		// edit screen.
		fetchCharger(chargerUid);
	}
	
	@Override protected void onStart() { super.onStart(); mapView.onStart(); }
	@Override protected void onStop() { super.onStop(); mapView.onStop(); }
	/**
	 * The map view is paused before the activity's own onPause, the reverse of the start and
	 * resume order.
	 */
	@Override protected void onPause() { mapView.onPause(); super.onPause(); }
	/**
	 * Hides any progress dialog still showing as the activity is destroyed.
	 */
	@Override protected void onDestroy() { if(mapView != null) mapView.onDestroy(); hideProgressDialog(); super.onDestroy(); }
	@Override public void onLowMemory() { super.onLowMemory(); mapView.onLowMemory(); }
}
