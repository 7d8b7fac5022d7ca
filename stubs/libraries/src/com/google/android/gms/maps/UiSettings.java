/*
 * Stand-in for Google Maps' UiSettings (see MapView): the map controls' switches.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGestures = true, mapToolbar = true, myLocationButton = true, zoomControls;

    public void setAllGesturesEnabled(boolean enabled) { allGestures = enabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
}
