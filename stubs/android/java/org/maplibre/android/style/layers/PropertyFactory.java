// Stand-in for MapLibre's PropertyFactory (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    private PropertyFactory() {}
    /**
     * The color factories keep the int, whereas MapLibre's turn it into an rgba string.
     */
    public static PropertyValue<Integer> lineColor(int color) { return new PropertyValue<>("line-color", color); }
    public static PropertyValue<Float> lineWidth(Float width) { return new PropertyValue<>("line-width", width); }
    public static PropertyValue<String> lineCap(String cap) { return new PropertyValue<>("line-cap", cap); }
    public static PropertyValue<String> lineJoin(String join) { return new PropertyValue<>("line-join", join); }
    public static PropertyValue<Float> circleRadius(Float r) { return new PropertyValue<>("circle-radius", r); }
    public static PropertyValue<Integer> circleColor(int color) { return new PropertyValue<>("circle-color", color); }
    public static PropertyValue<Integer> circleStrokeColor(int color) { return new PropertyValue<>("circle-stroke-color", color); }
    public static PropertyValue<Float> circleStrokeWidth(Float w) { return new PropertyValue<>("circle-stroke-width", w); }
    public static PropertyValue<Expression> iconImage(Expression e) { return new PropertyValue<>("icon-image", e); }
    public static PropertyValue<Float> iconSize(Float s) { return new PropertyValue<>("icon-size", s); }
    public static PropertyValue<Boolean> iconAllowOverlap(Boolean b) { return new PropertyValue<>("icon-allow-overlap", b); }
    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean b) { return new PropertyValue<>("icon-ignore-placement", b); }
}
