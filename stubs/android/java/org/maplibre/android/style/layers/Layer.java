// Stand-in for MapLibre's Layer (see org/maplibre/android/MapLibre.java): an id, its source and
// the properties set on it.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public Layer(String id, String sourceId) { this.id = id; this.sourceId = sourceId; }

    public String getId() { return id; }
    public String getSourceId() { return sourceId; }
    public Object getProperty(String name) { return properties.get(name); }

    public Layer withProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v.value);
        return this;
    }
}
