// Stand-in for MapLibre's MapLibreMapOptions (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.maps;

import android.content.Context;

public class MapLibreMapOptions {
    private boolean textureMode;

    /**
     * The context is ignored and no attributes are read.
     */
    public static MapLibreMapOptions createFromAttributes(Context context) { return new MapLibreMapOptions(); }

    public MapLibreMapOptions textureMode(boolean enabled) { textureMode = enabled; return this; }

    public boolean getTextureMode() { return textureMode; }
}
