// Stand-in for MapLibre's MapView (see org/maplibre/android/MapLibre.java): a plain View that
// takes the lifecycle calls, delivers its MapLibreMap and turns a tap into the LatLng under it.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory.Mercator;
import org.maplibre.android.geometry.LatLng;

public class MapView extends android.view.View {
    private final MapLibreMap map = new MapLibreMap(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        setClickable(true);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> { if (!destroyed) callback.onMapReady(map); });
    }

    /** The LatLng under a point of this view, from the camera's target and zoom (north up). */
    public LatLng latLngAt(float x, float y) {
        CameraPosition cam = map.getCameraPosition();
        double worldDp = Mercator.TILE * Math.pow(2, cam.zoom);
        float density = getResources().getDisplayMetrics().density;
        double wx = Mercator.x(cam.target.getLongitude()) + (x - getWidth() / 2.0) / density / worldDp;
        double wy = Mercator.y(cam.target.getLatitude()) + (y - getHeight() / 2.0) / density / worldDp;
        return new LatLng(Mercator.lat(wy), Mercator.lon(wx));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) map.dispatchClick(latLngAt(event.getX(), event.getY()));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.parseColor("#DDE3EA"));
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onLowMemory() {}
    public void onDestroy() { destroyed = true; }
}
