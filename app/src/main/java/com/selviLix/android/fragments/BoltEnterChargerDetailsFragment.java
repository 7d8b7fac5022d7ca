/*
 * Collects the details needed to register a charger: a map preview of the location, the product, a
 * usage type, contact and pricing fields, and a payment account. The host
 * BoltRegisterChargerActivity supplies the product list and charger coordinates, and receives the
 * finished request through makeRegisterChargerCall. The payment account arrives asynchronously
 * from BoltPaymentAccountListActivity via onActivityResult and is kept in a field until
 * registerCharger runs. registerCharger validates the fields in order and stops at the first
 * failing group, showing GenericMessageActivity; the map marker is drawn only once onMapReady has
 * supplied the GoogleMap.
 */
package com.selviLix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltPaymentAccountListActivity;
import com.selviLix.android.activities.BoltRegisterChargerActivity;
import com.selviLix.android.activities.GenericMessageActivity;
import com.selviLix.android.jsonStructures.PaymentAccount;
import com.selviLix.android.jsonStructures.Product;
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
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class BoltEnterChargerDetailsFragment extends BoltBaseFragment implements OnMapReadyCallback {
	
	/**
	 * Stays null until onMapReady runs, so updateMapMarker has nothing to draw before then and
	 * returns early.
	 */
	private GoogleMap googleMap = null;
	
	private MapView mapView;
	private ImageView editLocationImageView;
	private RelativeLayout amp515Layout;
	
	/**
	 * This list belongs to the host activity; only its first entry is shown on screen and used as
	 * the selected product.
	 */
	private ArrayList<Product> productList;
	private Product selectedProduct;
	
	/**
	 * Set only by onActivityResult; it must be non-null before a public paid charger can be
	 * registered.
	 */
	private PaymentAccount paymentAccount;
	
	/**
	 * Recomputed from the radio group on every registerCharger call, so the initial value is not
	 * what gets sent.
	 */
	private String usageType = "PUBLIC_FREE";
	
	private RadioGroup usageTypeRadioGroup;
	
	private View rootView;
	
	/**
	 * onActivityResult matches this code to recognise the payment account list's reply.
	 */
	private final int paymentAccountRequestCode = 1001;
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// rootView has to be assigned before setupViews and initMapView, because both look up
		// their views through it.
		rootView = inflater.inflate(R.layout.bolt_enter_charger_details_fragment, container, false);
		setupViews();
		initMapView(savedInstanceState);
		initialiseAnalytics(getActivity());
		return rootView;
	}
	
	private void setupViews() {
		
		editLocationImageView = rootView.findViewById(R.id.bolt_ecd_edit_location_image_view);
        editLocationImageView.setOnClickListener(view -> {
            if (getActivity() == null) { return; }
            ((BoltRegisterChargerActivity) getActivity()).loadSelectChargerLocationFragment();
        });
		
		amp515Layout = rootView.findViewById(R.id.bolt_ecd_515amp_layout);
		
		// When detached, setup stops here, after the location click listener is registered but
		// before the product views and other listeners are set up.
		if (getActivity() == null) { return; }
		
		productList = ((BoltRegisterChargerActivity) getActivity()).mProductList;
		// With no products there is nothing to register, so the host activity is closed instead of
		// showing an empty form.
		if (productList.isEmpty()) {
			getActivity().finish();
			return;
		}
		selectedProduct = productList.get(0);
		
		updateSelectedProductBackground();
		
		((TextView) rootView.findViewById(R.id.bolt_ecd_515amp_name_text_view)).setText(productList.get(0).getName());
		((TextView) rootView.findViewById(R.id.bolt_ecd_515amp_power_text_view)).setText(productList.get(0).getConnectorType() + ", " + productList.get(0).getPowerRating());
		
		rootView.findViewById(R.id.bolt_ecd_select_payment_account_button).setOnClickListener(v -> {
			openPaymentAccountList();
		});
		
		usageTypeRadioGroup = rootView.findViewById(R.id.bolt_ecd_usage_type_radio_group);
		
		// A paid choice shows the pricing section; a private choice relabels the contact field as
		// the owner's phone, and both public choices label it as the customer support number.
		usageTypeRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
			if (i == R.id.bolt_ecd_public_paid_radio_button) {
				rootView.findViewById(R.id.bolt_ecd_pricing_info_linear_layout).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.bolt_ecd_pricing_info_linear_layout).setVisibility(View.GONE);
			}
			
			if (i == R.id.bolt_ecd_private_radio_button) {
				((TextView) rootView.findViewById(R.id.bolt_ecd_contact_header_text_view)).setText(getString(R.string.owner_phone));
				((TextView) rootView.findViewById(R.id.bolt_ecd_contact_edit_text)).setHint(getString(R.string.owner_phone));
			} else {
				((TextView) rootView.findViewById(R.id.bolt_ecd_contact_header_text_view)).setText(getString(R.string.customer_support_number));
				((TextView) rootView.findViewById(R.id.bolt_ecd_contact_edit_text)).setHint(getString(R.string.customer_support_number));
			}
		});
	}
	
	private void openPaymentAccountList() {
		Intent intent = new Intent(getActivity(), BoltPaymentAccountListActivity.class);
		// The selected account comes back in onActivityResult under paymentAccountRequestCode.
		intent.putExtra("modeKey", "selectMode");
		startActivityForResult(intent, paymentAccountRequestCode);
	}
	
	private void initMapView(Bundle savedInstanceState) {
        mapView = rootView.findViewById(R.id.bolt_ecd_map_view);
        // MapView needs the host's lifecycle forwarded to it, starting with onCreate before
        // getMapAsync. onStart, onResume, onPause, onStop, onDestroyView and onLowMemory below also forward.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
		
	}
	
	/**
	 * Always highlights the single product layout and re-selects index 0, whatever selectedProduct
	 * held before.
	 */
	private void updateSelectedProductBackground() {
		if (getActivity() == null) { return; }
		amp515Layout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bolt_text_field_selected_background));
		selectedProduct = productList.get(0);
	}
	
	private void updateMapMarker() {
		
		if (googleMap == null || getActivity() == null) { return; }
		
		LatLng latLng = ((BoltRegisterChargerActivity) getActivity()).mChargerLatLng;
		// The marker icon is a 32dp square, converted to pixels for the current screen density.
		Bitmap icon = loadScaledBitmap(R.drawable.ic_charging_png_green, dipsToPixels(32), dipsToPixels(32));
		
		// Clearing first keeps exactly one marker on the map when this runs again.
		googleMap.clear();
		// An anchor of (0.5, 1) puts the icon's bottom-centre point on the charger position.
		Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 1).icon(BitmapDescriptorFactory.fromBitmap(icon)));
		CameraPosition cameraPosition = new CameraPosition.Builder().target(marker.getPosition()) .zoom(18) .build();
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.clear();
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        
        updateMapMarker();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }
    
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }
    
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }
    
    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }
    
    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
	
	private int dipsToPixels(float dips) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 32dp at density 1.5 gives
		// 48.5, stored as 48; at density 2.0 it gives 64.5, stored as 64.
		return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
	}
	
	private Bitmap loadScaledBitmap(@DrawableRes int drawableRes, int desiredWidth, int desiredHeight) {
        // The resource is decoded at full size and then scaled with filtering off.
        Bitmap initialDrawable = BitmapFactory.decodeResource(getResources(), drawableRes);
        return Bitmap.createScaledBitmap(initialDrawable, desiredWidth, desiredHeight, false);
	}
	
	/**
	 * Checks run in this order: electricity cost, public contact fields, paid pricing, payment
	 * account. The first failure opens GenericMessageActivity and returns without calling the
	 * activity.
	 */
	public void registerCharger() {
		if (getActivity() == null) { return; }
		
		String costPerUnitElectricity = ((EditText) rootView.findViewById(R.id.bolt_ecd_cost_per_unit_electricity_edit_text)).getText().toString();
		String stationName = ((EditText) rootView.findViewById(R.id.bolt_ecd_station_name_edit_text)).getText().toString().trim();
		String address = ((EditText) rootView.findViewById(R.id.bolt_ecd_station_address_edit_text)).getText().toString().trim();
		String contact = ((EditText) rootView.findViewById(R.id.bolt_ecd_contact_edit_text)).getText().toString().trim();
		String contactName = ((EditText) rootView.findViewById(R.id.bolt_ecd_contact_name_edit_text)).getText().toString().trim();
		
		String baseAmount = ((EditText) rootView.findViewById(R.id.bolt_ecd_base_charge_edit_text)).getText().toString().trim();
		String costPerHour = ((EditText) rootView.findViewById(R.id.bolt_ecd_charge_per_hour_edit_text)).getText().toString().trim();
		
		// The electricity cost is required for every usage type.
		if (costPerUnitElectricity.trim().isEmpty()) {
			Intent intent = new Intent(getActivity(), GenericMessageActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("error_text_message", getString(R.string.please_enter_electricity_cost_per_unit));
			bundle.putInt("error_status", 2);
			
			intent.putExtras(bundle);
			startActivity(intent);
			
			return;
		}
		
		JsonObject registerCharger = new JsonObject();
		
		registerCharger.addProperty("costPerUnitElectricity", costPerUnitElectricity);
		registerCharger.addProperty("stationName", stationName);
		registerCharger.addProperty("address", address);
		registerCharger.addProperty("contact", contact);
		registerCharger.addProperty("contactName", contactName);
		registerCharger.addProperty("product", selectedProduct.getId());
		
		// Station name, address, contact and contact name are only required for the two public
		// usage types; a private charger skips this block.
		if (usageTypeRadioGroup.getCheckedRadioButtonId() == R.id.bolt_ecd_public_paid_radio_button || usageTypeRadioGroup.getCheckedRadioButtonId() == R.id.bolt_ecd_public_free_radio_button) {
			String errorMessage = "";
			
			// Each failed check overwrites errorMessage, so only the last one is shown: with both
			// address and contact empty, the user sees the owner phone message.
			if (stationName.isEmpty()) {
				errorMessage = getString(R.string.please_enter_station_name);
			}
			if (address.isEmpty()) {
				errorMessage = getString(R.string.please_enter_station_address);
			}
			if (contact.isEmpty()) {
				errorMessage = getString(R.string.please_enter_owner_phone_number);
			}
			if (contactName.isEmpty()) {
				errorMessage = getString(R.string.please_enter_owner_name);
			}
			
			if (!errorMessage.isEmpty()) {
				Intent intent = new Intent(getActivity(), GenericMessageActivity.class);
			
				Bundle bundle = new Bundle();
				bundle.putString("error_text_message", errorMessage);
				bundle.putInt("error_status", 2);
			
				intent.putExtras(bundle);
				startActivity(intent);
			
				return;
			}
		}
		
		registerCharger.addProperty("stationName", stationName);
		registerCharger.addProperty("address", address);
		registerCharger.addProperty("contact", contact);
		registerCharger.addProperty("contactName", contactName);
		
		// For a paid charger, both pricing fields must be filled before the payment account is
		// checked.
		if (usageTypeRadioGroup.getCheckedRadioButtonId() == R.id.bolt_ecd_public_paid_radio_button) {
			
			if (baseAmount.isEmpty() || costPerHour.isEmpty()) {
				Intent intent = new Intent(getActivity(), GenericMessageActivity.class);
			
				Bundle bundle = new Bundle();
				bundle.putString("error_text_message", getString(R.string.please_enter_base_amount_and_cost_per_hour));
				bundle.putInt("error_status", 2);
			
				intent.putExtras(bundle);
				startActivity(intent);
			
				return;
			}
			
			registerCharger.addProperty("baseAmount", baseAmount);
			registerCharger.addProperty("costPerHour", costPerHour);
			
			if (paymentAccount == null) {
				Intent intent = new Intent(getActivity(), GenericMessageActivity.class);
			
				Bundle bundle = new Bundle();
				bundle.putString("error_text_message", getString(R.string.please_select_payment_account));
				bundle.putInt("error_status", 2);
			
				intent.putExtras(bundle);
				startActivity(intent);
			
				return;					
			}
			
			registerCharger.addProperty("paymentMethod", paymentAccount.getId());
		}
		
		// The final else covers the paid button, and also the -1 that getCheckedRadioButtonId
		// returns when nothing is checked.
		if (usageTypeRadioGroup.getCheckedRadioButtonId() == R.id.bolt_ecd_public_free_radio_button) {
			usageType = "PUBLIC_FREE";
		} else if (usageTypeRadioGroup.getCheckedRadioButtonId() == R.id.bolt_ecd_private_radio_button) {
			usageType = "PRIVATE";
		} else {
			usageType = "PUBLIC_PAID";
		}
		
		registerCharger.addProperty("usageType", usageType);
		
		((BoltRegisterChargerActivity) getActivity()).makeRegisterChargerCall(registerCharger);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// A cancelled or unrelated result leaves any earlier paymentAccount selection in place.
		if (requestCode == paymentAccountRequestCode && resultCode == Activity.RESULT_OK) {
			if (data == null || getActivity() == null) { return; };
			
			String paymentAccountJsonString = data.getStringExtra("paymentAccJsonKey");
			
			// The list activity returns the account as a JSON string; it is parsed here and
			// replaces the previous selection.
			paymentAccount = new Gson().fromJson(paymentAccountJsonString, PaymentAccount.class);
			
			((TextView) rootView.findViewById(R.id.bolt_ecd_account_name_text_view)).setText(paymentAccount.getName());
		}
		
	}
	
}
