// Stand-in for MapLibre's CameraUpdate (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.camera;

/** Computes the camera that follows from the current one on a view of the given pixel size. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(CameraPosition current, int widthPx, int heightPx, float density);
}
