// Stand-in for MapLibre's LatLngBounds (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.geometry;

public class LatLngBounds {
    public final double north, south, east, west;

    LatLngBounds(double north, double south, double east, double west) {
        this.north = north; this.south = south; this.east = east; this.west = west;
    }

    public LatLng getCenter() { return new LatLng((north + south) / 2, (east + west) / 2); }

    public static final class Builder {
        private double north = -90, south = 90, east = -180, west = 180;
        private int count;

        public Builder include(LatLng p) {
            north = Math.max(north, p.getLatitude()); south = Math.min(south, p.getLatitude());
            east = Math.max(east, p.getLongitude()); west = Math.min(west, p.getLongitude());
            count++;
            return this;
        }

        /** Like the real builder, fewer than two points can't make bounds. */
        public LatLngBounds build() {
            // MapLibre throws its own InvalidLatLngBoundsException here, and this stub throws
            // IllegalStateException instead.
            if (count < 2) throw new IllegalStateException("Cannot create a LatLngBounds from less than 2 points");
            return new LatLngBounds(north, south, east, west);
        }
    }
}
