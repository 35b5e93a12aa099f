// Stand-in for MapLibre's UiSettings (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.maps;

public class UiSettings {
    /**
     * Only stored; MapLibre's setters also show or hide these views.
     */
    private boolean compassEnabled = true, logoEnabled = true, attributionEnabled = true;

    public boolean isCompassEnabled() { return compassEnabled; }
    public void setCompassEnabled(boolean v) { compassEnabled = v; }
    public boolean isLogoEnabled() { return logoEnabled; }
    public void setLogoEnabled(boolean v) { logoEnabled = v; }
    public boolean isAttributionEnabled() { return attributionEnabled; }
    public void setAttributionEnabled(boolean v) { attributionEnabled = v; }
}
