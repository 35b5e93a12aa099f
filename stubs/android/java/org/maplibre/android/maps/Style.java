// Stand-in for MapLibre's Style (see org/maplibre/android/MapLibre.java): keeps sources, layers
// and images by id. An inline JSON style's sources and layers are read from the JSON; a style URI
// is not fetched, so it starts empty.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillExtrusionLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;

public class Style {
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private final String uri;
    private final String json;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new LinkedHashMap<>();

    Style(String uri, String json) {
        this.uri = uri;
        this.json = json;
        if (json != null) readJson(json);
    }

    private void readJson(String text) {
        try {
            JSONObject root = new JSONObject(text);
            JSONObject srcs = root.optJSONObject("sources");
            if (srcs != null) {
                for (java.util.Iterator<String> it = srcs.keys(); it.hasNext(); ) {
                    String id = it.next();
                    // Every JSON source becomes a plain Source, whatever its type, so getSourceAs
                    // to a subclass such as GeoJsonSource fails its cast for these sources.
                    sources.put(id, new Source(id));
                }
            }
            JSONArray arr = root.optJSONArray("layers");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject l = arr.getJSONObject(i);
                String id = l.getString("id"), src = l.optString("source", null);
                switch (l.optString("type")) {
                    case "line": addLayer(new LineLayer(id, src)); break;
                    case "circle": addLayer(new CircleLayer(id, src)); break;
                    case "symbol": addLayer(new SymbolLayer(id, src)); break;
                    case "fill-extrusion": addLayer(new FillExtrusionLayer(id, src)); break;
                    // Any layer type other than these four becomes a plain Layer, whereas MapLibre
                    // gives each layer type its own class.
                    default: addLayer(new Layer(id, src));
                }
            }
        } catch (JSONException e) {
            // Bad JSON throws here at once, whereas MapLibre parses the style natively and reports
            // a failed load instead of throwing.
            throw new IllegalArgumentException("Invalid style JSON", e);
        }
    }

    public String getUri() { return uri; }
    public String getJson() { return json; }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    /** Like the renderer, an id can be added only once. */
    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public void addLayer(Layer layer) {
        if (layers.containsKey(layer.getId())) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) { return layers.get(id); }
    public List<Layer> getLayers() { return new ArrayList<>(layers.values()); }
    public boolean removeLayer(Layer layer) { return layers.remove(layer.getId()) != null; }

    public void addImage(String name, Bitmap bitmap) { images.put(name, bitmap); }
    public Bitmap getImage(String name) { return images.get(name); }

    public static class Builder {
        private String uri, json;
        public Builder fromUri(String uri) { this.uri = uri; return this; }
        public Builder fromJson(String json) { this.json = json; return this; }
        Style build() { return new Style(uri, json); }
    }
}
