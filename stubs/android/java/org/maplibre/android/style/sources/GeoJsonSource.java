// Stand-in for MapLibre's GeoJsonSource (see org/maplibre/android/MapLibre.java): keeps its last GeoJSON.
package org.maplibre.android.style.sources;

/**
 * Unlike MapLibre, this stub draws nothing: it only checks that the string parses as a JSON
 * object, then stores it for getGeoJson.
 */
public class GeoJsonSource extends Source {
    private String geoJson = "{\"type\":\"FeatureCollection\",\"features\":[]}";

    public GeoJsonSource(String id) { super(id); }

    public void setGeoJson(String json) {
        try {
            new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("Invalid GeoJSON", e);
        }
        geoJson = json;
    }

    public String getGeoJson() { return geoJson; }
}
