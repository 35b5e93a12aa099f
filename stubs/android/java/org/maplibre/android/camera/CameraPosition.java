// Stand-in for MapLibre's CameraPosition (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom, bearing, tilt;

    CameraPosition(LatLng target, double zoom, double bearing, double tilt) {
        this.target = target; this.zoom = zoom; this.bearing = bearing; this.tilt = tilt;
    }

    public static final class Builder {
        private LatLng target = new LatLng(0, 0);
        private double zoom, bearing, tilt;

        public Builder() {}
        public Builder(CameraPosition from) { target = from.target; zoom = from.zoom; bearing = from.bearing; tilt = from.tilt; }
        public Builder target(LatLng t) { target = t; return this; }
        public Builder zoom(double z) { zoom = z; return this; }
        public Builder bearing(double b) { bearing = b; return this; }
        public Builder tilt(double t) { tilt = t; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, bearing, tilt); }
    }
}
