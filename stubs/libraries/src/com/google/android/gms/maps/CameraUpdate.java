/*
 * Stand-in for Google Maps' CameraUpdate (see MapView): a camera target and zoom, or bounds to fit.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (position != null) return position;
        LatLng centre = bounds.getCenter();
        double spanX = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
        if (spanX < 0) spanX += 1;
        double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
        double fit = Math.min((width - 2 * padding) / Math.max(spanX, 1e-9), (height - 2 * padding) / Math.max(spanY, 1e-9));
        float zoom = (float) Math.max(0, Math.min(21, Math.log(fit / (256 * density)) / Math.log(2)));
        return new CameraPosition(centre, zoom, current.tilt, current.bearing);
    }
}
