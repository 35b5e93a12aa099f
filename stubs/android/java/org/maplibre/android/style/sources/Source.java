// Stand-in for MapLibre's Source (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.style.sources;

public class Source {
    private final String id;
    public Source(String id) { this.id = id; }
    public String getId() { return id; }
}
