/*
 * Stand-in for Google Maps' MapView (play-services-maps): the real one draws through Google Play
 * services, which a test JVM does not have. It keeps the camera and markers of one GoogleMap, draws
 * the markers' bitmaps, and a tap near a marker goes to the map's marker-click listener. LatLng,
 * LatLngBounds, CameraPosition, MarkerOptions, VisibleRegion and OnMapReadyCallback are the served
 * classes.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean created;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    /** Like the real view, the map is handed over on the main thread once the view is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (created) callback.onMapReady(map);
        });
    }

    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    public void onDestroy() {
        created = false;
    }

    public void onLowMemory() { }

    void runOnMain(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.markers) {
            if (marker.getIcon() == null) continue;
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            canvas.drawBitmap(marker.getIcon().bitmap,
                    p.x - marker.anchorU * marker.getIcon().bitmap.getWidth(),
                    p.y - marker.anchorV * marker.getIcon().bitmap.getHeight(), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float reach = 24 * getResources().getDisplayMetrics().density;
        Marker nearest = null;
        double best = reach;
        for (Marker marker : map.markers) {
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            double d = Math.hypot(p.x - event.getX(), p.y - event.getY());
            if (d <= best) {
                best = d;
                nearest = marker;
            }
        }
        if (nearest != null && map.markerClickListener != null) {
            map.markerClickListener.onMarkerClick(nearest);
        }
        return true;
    }
}
