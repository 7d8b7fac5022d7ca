/*
 * Stand-in for Google Maps' Marker (see maps/MapView): a pin made from MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    public final float anchorU, anchorV;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
    }

    public LatLng getPosition() { return position; }

    public BitmapDescriptor getIcon() { return icon; }

    public void setTag(Object tag) { this.tag = tag; }

    public Object getTag() { return tag; }
}
