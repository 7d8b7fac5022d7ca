/*
 * Shows EV chargers on a Google map, with a detail card for whichever charger or order marker is
 * tapped. onCreateView wires the views and starts the MapView. It also starts a timer that keeps
 * calling checkPermissionsAndLocation until the camera has been placed on the device's last known
 * location. That first placement also registers the camera-idle listener, so from then on each
 * camera stop fetches chargers for the visible region, merges them by UID into a shared map,
 * clears the map and redraws every marker on the UI thread. Marker taps read the Charger or Order
 * stored as the marker tag and fill one of two cards.
 */
package com.selviLix.android.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltMainActivity;
import com.selviLix.android.activities.GenericMessageActivity;
import com.selviLix.android.jsonStructures.Charger;
import com.selviLix.android.jsonStructures.Order;
import com.selviLix.android.jsonStructures.Pricing;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.ocpsoft.prettytime.PrettyTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Acts as the map-ready, marker-click and camera-idle listener, but the idle listener is only
 * attached after the first camera placement in fetchLastLocation.
 */
public class BoltMapFragment extends BoltBaseFragment implements OnMapReadyCallback,  GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener  {

    private View rootView;

    MapView mapView;

    //maps related
    GoogleMap googleMap = null;
    /**
     * checkPermissionsAndLocation only checks and requests fine location, while fetchLastLocation
     * also accepts coarse location.
     */
    private String [] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Chargers from every fetch, keyed by UID, so a charger seen again replaces its old entry.
     * Entries are never removed here, so chargers from earlier regions stay on the map. The map
     * stays null until the first parsed response, and fetchChargers uses that to decide whether to
     * show the progress dialog.
     */
    private HashMap<String, Charger> chargers;
    /**
     * Orders drawn as yellow markers; addOrderMarkers does nothing while this is null or empty.
     */
    private HashMap<String, Order> orders;
    private Geocoder geocoder;
    private FusedLocationProviderClient locationClient;
    /**
     * Matched in onRequestPermissionsResult to clear permissionRequestPending and rerun the check.
     */
    private final int locationPermissionRequestCode = 200;
    /**
     * The camera bounds the close buttons return to. onCameraIdle only replaces them when the new
     * view reaches outside them, so zooming in on a marker keeps the earlier, wider view.
     */
    private LatLngBounds lastVisibleBounds;

    //views
    private CardView chargerCardView;
    private CardView upcomingChargerCardView;
    private TextView chargerNameText;
    private TextView chargerAddressText;
    private TextView chargerStatusText;
    private TextView chargerLastPingText;
    private TextView chargerPowerText;
    private TextView chargerSocketTypeText;
    private TextView chargerPricingText;
    private TextView chargerIdText;
    private TextView upcomingChargerPowerText;
    private TextView upcomingSocketTypeText;
    private Button navigateButton;
    private ImageView chargerCloseImage;
    private ImageView chargerSocketTypeImage;
    private ImageView upcomingCloseImage;
    private ImageView upcomingSocketTypeImage;

    /**
     * fetchChargers keeps only chargers with one of these two statuses, and any kept charger that
     * is not AVAILABLE gets a red marker.
     */
    private final String availableStatus = "AVAILABLE";
    private final String inUseStatus = "INUSE";
    /**
     * Marker icons decoded once in onCreateView at 32 dp square and reused for every marker.
     */
    private Bitmap greenMarkerBitmap;
    private Bitmap redMarkerBitmap;
    private Bitmap yellowMarkerBitmap;

    /**
     * Set once the camera has moved to the last known location. It is package-visible so
     * RefreshRunnable can stop retrying after that.
     */
    boolean initialCameraSet = false;

    private Timer refreshTimer;
    /**
     * True between sending a permission request and receiving its result, so timer ticks and
     * onMapReady do not stack further requests.
     */
    private boolean permissionRequestPending = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Bitmaps and views are set up before the map and location checks, because the callbacks
        // those checks trigger use these fields.
        rootView = inflater.inflate(R.layout.bolt_map_fragment, container, false);
        loadMarkerBitmaps();
        bindChargerViews();
        bindUpcomingViews();
        setupMapView(savedInstanceState);
        // This may run before the map is ready. onMapReady repeats it, so the location layer and
        // camera can be set once googleMap exists.
        checkPermissionsAndLocation();
        startRefreshTimer();
        initialiseAnalytics(getActivity());
        return rootView;
    }

    /**
     * Cancels any earlier timer so only one refresh task runs at a time.
     */
    private void startRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        // The first tick comes after 1 s, then one every 3 s on the Timer's own background thread;
        // RefreshTimerTask hands the work over to the UI thread.
        refreshTimer.scheduleAtFixedRate(new RefreshTimerTask(this), 1000, 3000);
    }

    private void loadMarkerBitmaps() {
        greenMarkerBitmap = createScaledBitmap(R.drawable.ic_charging_png_green, dpToPx(32), dpToPx(32));
        redMarkerBitmap = createScaledBitmap(R.drawable.ic_charging_png_red, dpToPx(32), dpToPx(32));
        yellowMarkerBitmap = createScaledBitmap(R.drawable.ic_charging_png_yellow, dpToPx(32), dpToPx(32));
    }

    private void bindUpcomingViews() {
        upcomingChargerPowerText = rootView.findViewById(R.id.bolt_map_upcoming_charger_power_text_view);
        upcomingSocketTypeText = rootView.findViewById(R.id.bolt_map_upcoming_socket_type_text_view);
        upcomingChargerCardView  = rootView.findViewById(R.id.bolt_map_upcoming_charger_card_view);
        upcomingCloseImage = rootView.findViewById(R.id.bolt_map_upcoming_close_image_view);
        upcomingSocketTypeImage = rootView.findViewById(R.id.bolt_map_upcoming_socket_type_image_view);

        // Hiding the card and moving back to lastVisibleBounds undoes the zoom-18 jump made by
        // showOrderDetails.
        upcomingCloseImage.setOnClickListener(view -> {
            upcomingChargerCardView.setVisibility(View.INVISIBLE);
            if (lastVisibleBounds != null) {
                moveCameraToBounds(lastVisibleBounds);
            }
        });
    }

    private void bindChargerViews() {
        chargerNameText = rootView.findViewById(R.id.bolt_map_charger_name_text_view);
        chargerIdText = rootView.findViewById(R.id.bolt_map_charger_id_text_view);
        chargerAddressText = rootView.findViewById(R.id.bolt_map_charger_address_text_view);
        chargerStatusText = rootView.findViewById(R.id.bolt_map_charger_status_text_view);
        chargerLastPingText = rootView.findViewById(R.id.bolt_map_charger_last_ping_text_view);
        chargerPowerText = rootView.findViewById(R.id.bolt_map_charger_power_text_view);
        chargerSocketTypeText = rootView.findViewById(R.id.bolt_map_socket_type_text_view);
        chargerPricingText = rootView.findViewById(R.id.bolt_map_charger_pricing_text_view);
        chargerCardView  = rootView.findViewById(R.id.bolt_map_charger_card_view);
        navigateButton = rootView.findViewById(R.id.bolt_map_navigate_button);
        chargerCloseImage = rootView.findViewById(R.id.bolt_map_close_image_view);
        chargerSocketTypeImage = rootView.findViewById(R.id.bolt_map_socket_type_image_view);

        // As with the upcoming card, this restores the stored view from before showChargerDetails
        // zoomed in.
        chargerCloseImage.setOnClickListener(view -> {
            chargerCardView.setVisibility(View.INVISIBLE);
            if (lastVisibleBounds != null) {
                moveCameraToBounds(lastVisibleBounds);
            }
        });
    }

    private void setupMapView(Bundle savedInstanceState) {
        mapView = rootView.findViewById(R.id.bolt_map_view);
        // The MapView needs the fragment's lifecycle forwarded to it, starting with onCreate here.
        // getMapAsync later calls onMapReady on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /**
     * Must run before fetchLastLocation, which uses locationClient without a null check.
     */
    private void initGeocoderAndLocationClient() {
        if (getActivity() == null) {
            return;
        }
        geocoder = new Geocoder(getActivity());
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
    }

    ///////////////location permission and location///////////////
    final void checkPermissionsAndLocation() {
        if (getActivity() == null) {
            return;
        }
        // A request is already out; onRequestPermissionsResult clears the flag and calls this
        // method again.
        if (permissionRequestPending) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(getActivity(), locationPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            //if permission is not provided
            permissionRequestPending = true;
            // Uses the fragment's own requestPermissions, so the result arrives in this fragment's
            // onRequestPermissionsResult.
            requestPermissions(locationPermissions, locationPermissionRequestCode);
        } else {
            //if permission is provided
            if (!isGpsEnabled()) {
                // Permission is granted but GPS is off, so a message screen asks the user to
                // switch it on. The next timer tick checks again while the camera is still
                // unplaced.
                Intent errorMessageIntent = new Intent(getActivity(), GenericMessageActivity.class);
                Bundle errorBundle = new Bundle();
                errorBundle.putString("error_text_message", getString(R.string.please_switch_on_gps));
                errorBundle.putInt("error_status", 3);
                errorBundle.putString("error_message_button_text_key", getString(R.string.okay));
                errorMessageIntent.putExtras(errorBundle);
                startActivity(errorMessageIntent);
            } else {
                // enableMyLocation does nothing before onMapReady, and the later call from
                // onMapReady completes it. initGeocoderAndLocationClient must come before
                // fetchLastLocation because that method needs the location client.
                enableMyLocation();
                initGeocoderAndLocationClient();
                fetchLastLocation();
            }
        }
    }

    /**
     * Returns false when there is no activity. A missing LocationManager also opens an error
     * screen before returning false.
     */
    private boolean isGpsEnabled() {
        if (getActivity() == null) {
            return false;
        }
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (manager == null) {
            Intent errorMessageIntent = new Intent(getActivity(), GenericMessageActivity.class);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("error_text_message", getString(R.string.location_manager_null));
            errorBundle.putInt("error_status", 2);
            errorBundle.putString("error_message_button_text_key", getString(R.string.okay));
            errorMessageIntent.putExtras(errorBundle);
            getActivity().startActivity(errorMessageIntent);
            return false;
        }
        // Only the GPS provider counts, so a device with only network location enabled reports as
        // disabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Turns on the my-location dot and button and turns off the map toolbar that tapped markers
     * would otherwise show.
     */
    private void enableMyLocation() {
        if (getActivity() == null) {
            return;
        }
        if (googleMap != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), locationPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), locationPermissions, locationPermissionRequestCode);
            } else {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
            }
        }
    }

    private void fetchLastLocation () {
        if (getActivity() == null) {
            return;
        }

        // Passes if either fine or coarse location is granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), locationPermissions, locationPermissionRequestCode);
        } else {
            if (!isGpsEnabled()) {
                return;
            }
            // The listener is bound to the activity, so Play services drops it when the activity
            // stops.
            locationClient.getLastLocation().addOnSuccessListener(getActivity(), location -> {
                // Runs once. Later callbacks find initialCameraSet true and only hide the progress
                // dialog, as does a null last location or a missing map.
                if (location != null && !initialCameraSet && googleMap != null) {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(location.getLatitude(), location.getLongitude()))
                            .zoom(11)
                            .build();
                    // move camera to current location and set camera listener
                    initialCameraSet = true;
                    // The idle listener is attached before the move, so the idle event after this
                    // zoom-11 move triggers the first charger fetch around the user.
                    Timber.d("setting camera idle listener");
                    googleMap.setOnCameraIdleListener(this);
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                } else {
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Fits latLngBounds with no padding, then zooms one level further in around the same centre.
     * For example, bounds that fit at zoom 11 end at zoom 12, showing about half the width and
     * height.
     */
    private void moveCameraToBounds(LatLngBounds latLngBounds) {
        if (getActivity() == null) {
            return;
        }
        if (googleMap == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                // Reads the camera after the first move, so the extra level is relative to the
                // fitted bounds.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(googleMap.getCameraPosition().zoom + 1).target(googleMap.getCameraPosition().target).build()));
            }
        };
        getActivity().runOnUiThread(runnable);
    }


    /**
     * Loads chargers inside the given box and redraws the markers. Without a saved user token it
     * returns silently and nothing is fetched.
     */
    private void fetchChargers(double maxLatitude, double maxLongitude, double minLatitude, double minLongitude) {
        if (getActivity() == null) {
            return;
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = prefs.getString("user_token_key", null);

        if (userToken == null) {
            return;
        }

        if (chargers == null) { //progress is only shown until the first chargers have been received
            showProgressDialog();
        }
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        String access_token    = "Bearer " + userToken;

        // The arguments go to the API in the order maxLatitude, minLongitude, minLatitude,
        // maxLongitude, not in this method's parameter order. The SDK package, API key and Bearer
        // token string go with them.
        Call<ResponseBody> call = apiInterface.getAvailableChargers(maxLatitude, minLongitude, minLatitude, maxLongitude,
                                    BoltSDK.getInstance().getPackage(), BoltSDK.getInstance().getApiKey(), access_token);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // The progress dialog is hidden on every response, whatever its status.
                hideProgressDialog();

                // A non-200 code, a missing body, a reply without data, or any parse error all end
                // in showServerError, which only shows a message while no chargers are cached.
                if (response.code() == 200 && response.body() != null) {
                    try {
                        String jsonString = response.body().string();
                        JsonElement element = new JsonParser().parse(jsonString);
                        JsonObject object = element.getAsJsonObject();
                        if (object.has("data")) {
                            JsonArray array = object.get("data").getAsJsonArray();
                            String data = array.toString();

                            Gson gson = new Gson();
                            // Gson maps each element of the data array to a Charger through a list
                            // type token.
                            ArrayList<Charger> chargersList = gson.fromJson(data, new TypeToken<ArrayList<Charger>>() {}.getType());

                            if (chargers == null) {
                                chargers = new HashMap<>();
                            }

                            // A charger with a null status throws at the comparison below, and the
                            // catch then treats the whole response as a server error.
                            for (Charger c : chargersList) {
                                //only show the chargers that are either available or inuse
                                if (!c.getStatus().equals(availableStatus) && !c.getStatus().equals(inUseStatus) ) {
                                    continue;
                                }

                                //skip private chargers
                                if (c.getUsageType() != null && c.getUsageType().equals("PRIVATE") ) {
                                    continue;
                                }

                                // Keyed by UID, so a charger returned again for an overlapping
                                // region replaces its earlier copy instead of being added twice.
                                chargers.put(c.getUID(), c);
                            }

                            // Checks the merged map rather than this response, so the message only
                            // appears while nothing at all has been found.
                            if (chargers.isEmpty()) {
                                showNoChargersFound();
                            }

                            // Redraws everything: the map is cleared, then order and charger
                            // markers are added from the shared maps.
                            refreshMapMarkers();
                        } else {
                            showServerError();
                        }
                    } catch (Exception e) {
                        showServerError();
                    }
                } else {
                    showServerError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or request failure takes the same error path as a bad response.
                showServerError();
            }
        });
    }


    private void addOrderMarkers() {
        if (googleMap == null) {
            return;
        }
        if (orders == null || orders.isEmpty() ) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // Order markers are yellow with zIndex 21, below the chargers' 42, so a charger
                // marker is drawn on top where they overlap.
                for (Map.Entry<String, Order> orderEntry : orders.entrySet()) {
                    Order o = orderEntry.getValue();
                    Bitmap markerBitmap = yellowMarkerBitmap;

                    // An anchor of (0.5, 1) puts the icon's bottom centre on the order location.
                    Marker m = googleMap.addMarker(new MarkerOptions().position(new LatLng(o.getOrderLocation().getLatitude(), o.getOrderLocation().getLongitude()))
                            .anchor(0.5f, 1).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)).zIndex(21f));
                    // The tag is how onMarkerClick tells orders from chargers.
                    m.setTag(o);
                }
            }
        });

    }

    /**
     * googleMap.clear() removes every marker, so both sets are re-added after each fetch, orders
     * first.
     */
    private void refreshMapMarkers() {
        if (googleMap != null) {
            googleMap.clear();
        }
        addOrderMarkers();
        addChargerMarkers();
    }

    private void addChargerMarkers() {
        if (googleMap == null) {
            return;
        }
        if (chargers == null || chargers.isEmpty() ) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // Also hides the progress dialog shown for the first fetch.
        hideProgressDialog();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                for (Map.Entry<String, Charger> chargerEntry : chargers.entrySet()) {
                    Charger c = chargerEntry.getValue();
                    Bitmap markerBitmap = greenMarkerBitmap;


                    // Only AVAILABLE stays green; the other kept status, INUSE, turns red.
                    if (!c.getStatus().equals(availableStatus)) {
                        markerBitmap = redMarkerBitmap; //charger in use
                    }

                    Marker m = googleMap.addMarker(new MarkerOptions().position(new LatLng(c.getLatitude(), c.getLongitude()))
                            .anchor(0.5f, 1).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)).zIndex(42f));
                    // Stores the Charger so onMarkerClick can show its details.
                    m.setTag(c);


                }
            }
        };
        getActivity().runOnUiThread(runnable);
    }

    //decodes a drawable resource and scales it to the given width and height
    private Bitmap createScaledBitmap(int drawableResourceId, int width, int height) {
        // Passing false turns filtering off, so scaling samples the nearest pixels without
        // smoothing.
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), drawableResourceId),
                width, height, false);
    }

    /**
     * Both progress helpers cast the host to BoltMainActivity, so the fragment has to sit in that
     * activity.
     */
    private void showProgressDialog() {
        if (getActivity() == null) {
            return;
        }
        ((BoltMainActivity) getActivity()).showProgressDialog();
    }

    private void hideProgressDialog() {
        if (getActivity() == null) {
            return;
        }
        ((BoltMainActivity) getActivity()).hideProgressDialog();
    }

    //////////////map view related/////////////

    public BoltMapFragment() {}

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored first so the later location and marker code can use the map; any markers already
        // on it are cleared.
        googleMap = map;
        googleMap.clear(); //clear all map markers

        // The camera-idle listener is not set here but after the first camera move in
        // fetchLastLocation.
        googleMap.setOnMarkerClickListener(this);

        if (getActivity() == null) {
            return;
        }
        // Repeats the check now that googleMap exists, so enableMyLocation and the initial camera
        // move can succeed.
        checkPermissionsAndLocation();
    }

    @Override
    public void onCameraIdle () {
        //fetch the chargers inside the currently visible bounds

        Timber.d("Camera Idle");

        if (googleMap == null) {
            Timber.d("google map null");
            return;
        }

        // Read before posting, so the fetch uses the bounds from the moment the camera stopped.
        LatLngBounds currentVisibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        if (getActivity() == null) {
            Timber.d("activity null");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first idle seeds lastVisibleBounds so the containment test below has
                // something to compare against.
                if (lastVisibleBounds == null) {
                    lastVisibleBounds = currentVisibleBounds;
                }
                Timber.d("fetching chargers");
                // The northeast corner supplies the maximum latitude and longitude, and the
                // southwest corner the minimum.
                fetchChargers(currentVisibleBounds.northeast.latitude,
                        currentVisibleBounds.northeast.longitude,
                        currentVisibleBounds.southwest.latitude,
                        currentVisibleBounds.southwest.longitude);
            }
        });

        // A view wholly inside the stored bounds, such as the zoom-18 jump to a marker, keeps the
        // stored wider view for the close buttons. A view that reaches outside replaces it; for
        // example, panning half a screen east moves the northeast corner outside, so the new
        // bounds are stored.
        if (lastVisibleBounds.contains(currentVisibleBounds.northeast) && lastVisibleBounds.contains(currentVisibleBounds.southwest)) {
            Timber.d("inside");
        } else {
            Timber.d("outside");
            lastVisibleBounds = currentVisibleBounds;
        }
    }

    //pop ups containing the relevant information are shown on clicking the marker.
    @Override
    public boolean onMarkerClick(Marker marker) {

        // The Charger or Order tag set when the marker was added. Untagged markers get only the
        // map's default handling.
        Object object = marker.getTag();
        if (object == null) {
            return false;
        }

        if (getActivity() == null) {
            return false;
        }

        if (object instanceof Charger) {
            Charger c = (Charger) object;
            showChargerDetails(c, marker);
        } else if (object instanceof Order) {
            Order o = (Order) object;
            showOrderDetails(o, marker);
        }
        // Returning false also lets the map's default marker handling run, which centres the
        // marker and opens its info window.
        return false;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,  grantResults);
        // Any result, granted or denied, clears the pending flag and reruns the check. After a
        // denial, the permission is therefore requested again.
        if (requestCode == locationPermissionRequestCode) {
            permissionRequestPending = false;
            checkPermissionsAndLocation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The MapView needs each lifecycle step forwarded to it; the same pattern repeats in the
        // overrides below.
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
        // Cancelling stops further ticks that would call back into this fragment.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        mapView.onDestroy();
        // A recycled bitmap can no longer be drawn, so these are released only after the MapView
        // is destroyed.
        greenMarkerBitmap.recycle();
        redMarkerBitmap.recycle();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /////////////views/////////////

    private void showServerError() {
        // The error screen only appears while nothing has been loaded, so failed refreshes with
        // chargers already on the map stay silent. The show time passed is 2000.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    if (chargers == null || chargers.isEmpty()) {
                        Intent errorMessageIntent = new Intent(getActivity(), GenericMessageActivity.class);
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_text_message", getString(R.string.server_error));
                        errorBundle.putInt("error_status", 2);
                        errorBundle.putInt("error_message_show_time", 2000);
                        errorMessageIntent.putExtras(errorBundle);
                        startActivity(errorMessageIntent);
                    }
                }
            });
        }

    }

    private void showNoChargersFound() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //charger not found
                    hideProgressDialog();
                    // Shown each time a response leaves the merged charger map empty.
                    Intent errorMessageIntent = new Intent(getActivity(), GenericMessageActivity.class);
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("error_text_message", getString(R.string.no_chargers_found));
                    errorBundle.putInt("error_status", 2);
                    errorBundle.putInt("error_message_show_time", 2000);
                    errorMessageIntent.putExtras(errorBundle);
                    startActivity(errorMessageIntent);
                }
            });
        }
    }

    /**
     * Fills the charger card from the tapped charger, hides the order card and zooms to the
     * marker.
     */
    private void showChargerDetails(Charger charger, Marker marker) {
        if (getActivity() == null) {
            return;
        }
        // A null name shows as empty; any other name is trimmed.
        chargerNameText.setText(charger.getStationName() == null ? "" : charger.getStationName().trim());
        if (charger.getUID() != null && !charger.getUID().isEmpty()) {
            chargerIdText.setText(charger.getUID());
        } else {
            chargerIdText.setText(getString(R.string.not_available));
        }


        if (charger.getAddress() != null && !charger.getAddress().isEmpty()) {
            chargerAddressText.setVisibility(View.VISIBLE);
            chargerAddressText.setText(charger.getAddress());
        } else {
            chargerAddressText.setVisibility(View.GONE);
        }
        chargerPowerText.setText(charger.getPowerRating());
        chargerSocketTypeText.setText(charger.getCurrent());

        String baseAmount = "n/a";
        String unitCost = "n/a";
        // Only the first pricing entry is shown. Without one, both values read n/a.
        if (charger.getPricing() != null && !charger.getPricing().isEmpty() && charger.getPricing().get(0) != null) {
            Pricing pricing = charger.getPricing().get(0);
            unitCost = String.valueOf(pricing.getUnitCost());
            baseAmount = String.valueOf(pricing.getBaseAmount());
        }

        // PUBLIC_FREE replaces the pricing line with the free text in green, whatever the pricing
        // data holds.
        if (charger.getUsageType() != null && charger.getUsageType().equals("PUBLIC_FREE")) {
            chargerPricingText.setTextColor(ContextCompat.getColor(getActivity(), R.color.revos_green));
            chargerPricingText.setText(getString(R.string.free_to_use));
        } else {
            chargerPricingText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_light));
            // The pricing_details_dynamic format string receives the unit cost first, then the
            // base amount.
            chargerPricingText.setText(String.format(getString(R.string.pricing_details_dynamic), unitCost, baseAmount));
        }

        // Connector types other than these three show no socket image.
        if (charger.getConnectorType().equals("5A/15A Socket") ) {
            chargerSocketTypeImage.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_5_15_amp));
        } else if (charger.getConnectorType().equals("5A Socket")) {
            chargerSocketTypeImage.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_5_amp));
        } else if (charger.getConnectorType().equals("15A Socket")) {
            chargerSocketTypeImage.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_15_amp));
        } else {
            chargerSocketTypeImage.setImageDrawable(null);
        }

        String statusText;
        // The colour starts green for AVAILABLE; any other status is shown as in use with the
        // low-battery colour.
        int statusColor = R.color.revos_green;
        if (charger.getStatus().equals("AVAILABLE")) {
            statusText = getString(R.string.available);
        } else {
            statusText = getString(R.string.in_use);
            statusColor = R.color.color_ic_battery_low_light;
            if (charger.getAvailableFrom() != null && !charger.getAvailableFrom().isEmpty()) {
                // availableFrom is parsed as an ISO 8601 timestamp in the default time zone and
                // printed as hour, minutes and AM/PM marker, for example 2:30PM.
                DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
                DateTime dateTime = formatter.parseDateTime(charger.getAvailableFrom());
                DateTimeFormatter outputFormat = DateTimeFormat.forPattern("h:mma");
                String availableTime = outputFormat.print(dateTime);
                statusText += ", " + getString(R.string.available_from) + " : " + availableTime ;
            }
        }
        chargerStatusText.setText(statusText);
        chargerStatusText.setTextColor(ContextCompat.getColor(getActivity(), statusColor));

        if (charger.getLastPing() != null) {
            // If the ping time cannot be parsed, the last-ping text is hidden.
            try {
                DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
                DateTime dateTime = formatter.parseDateTime(charger.getLastPing());
                // PrettyTime turns the ping time into relative text such as 5 minutes ago.
                String timeAgoString = new PrettyTime().format(dateTime.toDate());
                String statusString = getString(R.string.reported_up_and_running) + " " + timeAgoString;
                chargerLastPingText.setText(statusString);
                chargerLastPingText.setVisibility(android.view.View.VISIBLE);
            } catch (Exception e) {
                // INVISIBLE keeps the text's space in the card, unlike the address, which uses
                // GONE.
                chargerLastPingText.setVisibility(View.INVISIBLE);
            }
        } else {
            chargerLastPingText.setVisibility(View.INVISIBLE);
        }

        // The listener is replaced on every tap, so it always opens a Google Maps directions URL
        // to the position of the charger shown last.
        navigateButton.setOnClickListener(view -> {
            String uri = "https://www.google.com/maps/dir/?api=1&destination=" + String.valueOf(marker.getPosition().latitude) + "," + String.valueOf(marker.getPosition().longitude);
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
        });

        // Only one of the two cards is visible at a time.
        upcomingChargerCardView.setVisibility(View.INVISIBLE);
        chargerCardView.setVisibility(View.VISIBLE);
        if (googleMap != null) {
            // At zoom 18 on the marker, a view that stays inside lastVisibleBounds leaves those
            // bounds unchanged, so closing the card returns to the view from before the tap.
            CameraPosition position = new CameraPosition.Builder()
                    .target(marker.getPosition())
                    .zoom(18)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /**
     * Fills the upcoming card from the order's first component prototype, hides the charger card
     * and zooms to the marker.
     */
    private void showOrderDetails(Order order, Marker marker) {
        if (getActivity() == null) {
            return;
        }

        // Only the first component is read, both for these texts and for the socket image below.
        upcomingChargerPowerText.setText(order.getComponents().get(0).getPrototype().getPowerRating());
        upcomingSocketTypeText.setText(order.getComponents().get(0).getPrototype().getConnectorType());

        if (order.getComponents().get(0).getPrototype().getConnectorType().equals("5A/15A Socket") ) {
            upcomingSocketTypeImage.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_5_15_amp));
        } else if (order.getComponents().get(0).getPrototype().getConnectorType().equals("5A Socket")) {
            upcomingSocketTypeImage.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_5_amp));
        } else if (order.getComponents().get(0).getPrototype().getConnectorType().equals("15A Socket")) {
            upcomingSocketTypeImage.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_15_amp));
        } else {
            upcomingSocketTypeImage.setImageDrawable(null);
        }

        chargerCardView.setVisibility(View.INVISIBLE);
        upcomingChargerCardView.setVisibility(View.VISIBLE);
        if (googleMap != null) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(marker.getPosition())
                    .zoom(18)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 32 dp at density 2.625 gives 84.0 + 0.5, cut to
     * 84, and at density 1.3 it gives 41.6 + 0.5 = 42.1, cut to 42.
     */
    private int dpToPx(float valueInDp) {
        float density =  getResources().getDisplayMetrics().density;
        return (int)( valueInDp * density + 0.5f);
    }
}
