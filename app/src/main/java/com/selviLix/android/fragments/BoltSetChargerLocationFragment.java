/*
 * Lets the user pick a charger's position on a map while registering a charger. onCreateView wires
 * the confirm button, creates the MapView and requests the map asynchronously, then creates the
 * location client. When the map is ready, onMapReady stores it, listens for camera idle events,
 * turns on the my-location layer or asks for permission, and moves the camera to the last known
 * device location. Each time the camera stops, its centre is written to the host activity's
 * mChargerLatLng, and the confirm button asks the host to move on. Both the confirm button and the
 * camera listener cast the host to BoltRegisterChargerActivity.
 */
package com.selviLix.android.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltRegisterChargerActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import timber.log.Timber;

public class BoltSetChargerLocationFragment extends BoltBaseFragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

	private View rootView;
	/**
	 * Assigned in onCreateView; each forwarded lifecycle callback below relies on it already being
	 * set.
	 */
	MapView mapView;
	/**
	 * Stays null until onMapReady, which is why enableMyLocation and onCameraIdle check it first.
	 */
	GoogleMap googleMap = null;
	private FusedLocationProviderClient locationClient;
	private Geocoder geocoder;

	private String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
	/**
	 * The same permission array and request code are passed to both permission requests in this
	 * class.
	 */
	private int requestCode = 200;

	public BoltSetChargerLocationFragment() {
	}

	private void setupConfirmButton() {
		// Throws ClassCastException if the fragment is hosted by any activity other than
		// BoltRegisterChargerActivity.
		rootView.findViewById(R.id.bolt_set_charger_location_fragment_confirm_button).setOnClickListener(v -> {
			if (getActivity() == null) {
				return;
			}
			((BoltRegisterChargerActivity) getActivity()).loadEnterChargerDetailsFragment();
		});
	}

	private void initLocation() {

		if (getActivity() == null) {
			return;
		}

		geocoder = new Geocoder(getActivity());
		// onMapReady reads locationClient, which is only set here.
		locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
	}

	private void initMap(Bundle savedInstanceState) {
		mapView = rootView.findViewById(R.id.bolt_set_charger_location_fragment_map_view);
		// MapView needs its lifecycle forwarded, and onCreate must run before getMapAsync.
		// onStart, onResume, onPause, onStop, onDestroy and onLowMemory are forwarded below.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
	}

	private void enableMyLocation() {

		if (getActivity() == null) {
			return;
		}

		// Does nothing before the map is ready; onMapReady calls it again once googleMap is
		// assigned.
		if (googleMap != null) {
			// Check if permissions has been granted
			if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
				// Only fine location is checked here, so while it is not granted the location
				// layer stays off.
				ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
			} else {
				googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				googleMap.getUiSettings().setMapToolbarEnabled(false);
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.bolt_set_charger_location_fragment, container, false);

		setupConfirmButton();
		initMap(savedInstanceState);
		initLocation();
		initialiseAnalytics(getActivity());

		return rootView;
	}


	@Override
	public void onMapReady(GoogleMap map) {
		// Save reference to the map
		googleMap = map;
		googleMap.clear();

		// Set camera idle listener
		googleMap.setOnCameraIdleListener(this);

		// Request runtime permissions and enable the my-location layer
		enableMyLocation();

		if (getActivity() == null) {
			return;
		}

		// Check if location permissions has been granted
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
		} else {
			// The listener is bound to the activity, so the Tasks API removes it when that
			// activity stops.
			locationClient.getLastLocation().addOnSuccessListener(getActivity(), location -> {
				// No last known location is available
				if (location == null) {
					return;
				}
				// Centres the camera on the last fix at zoom level 16.
				CameraPosition position = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(16).build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
			});
		}
	}

	@Override
	public void onCameraIdle() {
		Timber.d("Camera Idle");

		if (googleMap == null) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		// Update charger position
		((BoltRegisterChargerActivity) getActivity()).mChargerLatLng = googleMap.getCameraPosition().target;
	}

	@Override
	public void onResume() {
		// Resume and pause reach the map before the superclass call; destroy reaches it after.
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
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
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
}
