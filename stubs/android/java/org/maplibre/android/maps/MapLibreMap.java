// Stand-in for MapLibre's MapLibreMap (see org/maplibre/android/MapLibre.java): keeps the camera
// and the loaded style, and hands taps to the click listeners. Nothing is rendered.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public class MapLibreMap {
    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().zoom(1).build();
    private Style style;

    MapLibreMap(MapView view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        float density = view.getResources().getDisplayMetrics().density;
        camera = update.getCameraPosition(camera, view.getWidth(), view.getHeight(), density);
    }

    /** No animation is drawn: the camera is at its end position at once. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

    /** The style is loaded as soon as it is set; the previous one with its sources and layers is gone. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = builder.build();
        if (callback != null) callback.onStyleLoaded(style);
    }

    public Style getStyle() { return style; }

    boolean dispatchClick(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
            if (l.onMapClick(point)) return true;
        }
        return false;
    }
}
