/*
 * Stand-in for Google Maps' Projection (see MapView): Web Mercator from the camera's target and zoom
 * (256 dp per world width at zoom 0) over the map view's size.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final double centreX, centreY, pxPerWorld;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.pxPerWorld = 256 * Math.pow(2, camera.zoom) * density;
        this.centreX = worldX(camera.target.longitude);
        this.centreY = worldY(camera.target.latitude);
    }

    static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    private LatLng fromScreen(double x, double y) {
        double wx = centreX + (x - width / 2.0) / pxPerWorld;
        double wy = centreY + (y - height / 2.0) / pxPerWorld;
        return new LatLng(lat(wy), wx * 360 - 180);
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(width / 2.0 + (worldX(point.longitude) - centreX) * pxPerWorld),
                (int) Math.round(height / 2.0 + (worldY(point.latitude) - centreY) * pxPerWorld));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height), nearRight = fromScreen(width, height);
        LatLng farLeft = fromScreen(0, 0), farRight = fromScreen(width, 0);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
