// Stand-in for Play services' LocationRequest (see LocationServices.java).
package com.google.android.gms.location;

public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;

    private LocationRequest(int priority, long intervalMillis, long minUpdateIntervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    public int getPriority() { return priority; }
    public long getIntervalMillis() { return intervalMillis; }
    public long getMinUpdateIntervalMillis() { return minUpdateIntervalMillis; }

    public static final class Builder {
        private final int priority;
        private final long interval;
        private long minInterval;

        /**
         * No argument is checked in this stub, while Play services throws on a negative interval.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.interval = intervalMillis;
            this.minInterval = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) { minInterval = millis; return this; }

        public LocationRequest build() { return new LocationRequest(priority, interval, minInterval); }
    }
}
