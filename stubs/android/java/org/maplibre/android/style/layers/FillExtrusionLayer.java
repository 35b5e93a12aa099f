// Stand-in for MapLibre's FillExtrusionLayer (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.style.layers;

public class FillExtrusionLayer extends Layer {
    public FillExtrusionLayer(String id, String sourceId) { super(id, sourceId); }
}
