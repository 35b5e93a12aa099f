// Stand-in for MapLibre's LatLng (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.geometry;

/**
 * With no equals here, two LatLngs are compared by identity; MapLibre's LatLng compares by value.
 */
public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    @Override public String toString() { return "LatLng(" + latitude + ", " + longitude + ")"; }
}
