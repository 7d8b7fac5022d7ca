/*
 * Lets the user pick a charger location by panning a map, then returns the map center to the
 * caller. Each time the camera stops, onCameraIdle records the center in selectedLocation. The
 * confirm button returns that point as latitude and longitude extras with RESULT_OK, or returns
 * RESULT_CANCELED if no idle event has happened yet. onMapReady asks for fine location permission
 * and, once it holds permission, moves the camera to the last known device location at zoom 16.
 * The lifecycle overrides forward each call to the MapView.
 */
package com.selviLix.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.selviLix.android.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import timber.log.Timber;

public class BoltSetChargerLocationActivity extends BoltBaseActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Extra keys for the returned coordinates, which are stored as doubles taken from the LatLng.
     */
    public static String LAT_ARG_KEY = "latArgKey";
    public static String LNG_ARG_KEY = "lngArgKey";

    private String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * onRequestPermissionsResult matches this code to tell this request apart from any other.
     */
    private int permissionRequestCode = 200;
    MapView mapView;
    /**
     * Null until the first camera idle event; after that it holds the center where the camera last
     * stopped.
     */
    private LatLng selectedLocation;
    GoogleMap googleMap = null;

    private void setupButtons() {

        findViewById(R.id.bolt_set_charger_location_activity_confirm_button).setOnClickListener(v -> {

            // Confirming before any idle event returns a cancel, so the caller gets no
            // coordinates.
            if (selectedLocation == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra(LAT_ARG_KEY, selectedLocation.latitude);
            returnIntent.putExtra(LNG_ARG_KEY, selectedLocation.longitude);
            setResult(RESULT_OK, returnIntent);
            finish();
        });

        findViewById(R.id.bolt_set_charger_location_activity_back_button_image_view).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private FusedLocationProviderClient locationClient;

    private void initLocationClient() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = findViewById(R.id.bolt_set_charger_location_activity_map_view);
        // MapView needs every lifecycle call forwarded to it. This one gets the saved state, and
        // the other lifecycle overrides forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /**
     * Does nothing until the map exists. Without fine location permission it asks for it and
     * returns. On a grant, onRequestPermissionsResult reruns onMapReady, which comes back here
     * with permission held and turns on the location layer and its button while hiding the map
     * toolbar.
     */
    private void enableMyLocation() {

        if (googleMap != null) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        permissions,
                        permissionRequestCode);
            } else {

                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_set_charger_location_activity);
        initialiseAnalytics(getApplicationContext());
        setupButtons();
        initMap(savedInstanceState);
        initLocationClient();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // Clearing first means a repeat run after a permission grant starts from an empty map.
        googleMap.clear();
        googleMap.setOnCameraIdleListener(this);

        enableMyLocation();

        // Either fine or coarse permission is enough to read the last location. With neither, the
        // camera stays at the map's default position.
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The listener is tied to this activity, so Play services drops it when the activity
        // stops.
        locationClient.getLastLocation().addOnSuccessListener(this, location -> {

            // No last known location is available yet
            if (location == null) {
                return;
            }

            // Moving the camera also fires onCameraIdle, so the device position becomes the
            // selected location if the user confirms without panning.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(16.0F)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        });
    }

    @Override
    public void onCameraIdle() {
        Timber.d("Camera Idle");
        if (googleMap == null) {
            return;
        }

        // The camera target is the map center, the point the user aims at by panning.
        selectedLocation = googleMap.getCameraPosition().target;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        // Reruns map setup only when all three hold: this request code, a granted first permission
        // and a map that already exists.
        if (requestCode == permissionRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && googleMap != null) {
            onMapReady(googleMap);
        }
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
