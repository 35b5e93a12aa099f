// Stand-in for MapLibre's CameraUpdateFactory (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return (current, w, h, d) -> position;
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return (current, w, h, d) -> new CameraPosition.Builder(current).target(latLng).zoom(zoom).build();
    }

    /** Centres the bounds and picks the largest zoom at which they fit inside the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds b, int left, int top, int right, int bottom) {
        return (current, w, h, d) -> {
            double spanX = Math.max(1e-9, Mercator.x(b.east) - Mercator.x(b.west));
            double spanY = Math.max(1e-9, Mercator.y(b.south) - Mercator.y(b.north));
            double availW = Math.max(1, (w - left - right) / d);
            double availH = Math.max(1, (h - top - bottom) / d);
            double zoom = Math.log(Math.min(availW / (spanX * Mercator.TILE), availH / (spanY * Mercator.TILE))) / Math.log(2);
            return new CameraPosition.Builder(current).target(b.getCenter()).zoom(Math.max(0, Math.min(22, zoom))).bearing(0).tilt(0).build();
        };
    }

    /** Web Mercator in world units 0..1 at zoom 0; MapLibre tiles are 512 dp. */
    public static final class Mercator {
        public static final double TILE = 512.0;
        public static double x(double lon) { return (lon + 180.0) / 360.0; }
        public static double y(double lat) {
            double s = Math.sin(Math.toRadians(lat));
            return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        }
        public static double lon(double x) { return x * 360.0 - 180.0; }
        public static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }
    }
}
