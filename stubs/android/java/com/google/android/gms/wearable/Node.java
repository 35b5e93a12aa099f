// Stand-in for the Wear OS data layer's Node (see Wearable.java).
package com.google.android.gms.wearable;

public interface Node {
    String getId();
    String getDisplayName();
}
