// Stand-in for MapLibre's Expression (see org/maplibre/android/MapLibre.java).
package org.maplibre.android.style.expressions;

public class Expression {
    private final String operator;
    private final Object[] args;

    private Expression(String operator, Object... args) { this.operator = operator; this.args = args; }

    public static Expression get(String key) { return new Expression("get", key); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[\"").append(operator).append('"');
        for (Object a : args) sb.append(", \"").append(a).append('"');
        return sb.append(']').toString();
    }
}
