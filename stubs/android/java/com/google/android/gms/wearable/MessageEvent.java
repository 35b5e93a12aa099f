// Stand-in for the Wear OS data layer's MessageEvent (see Wearable.java).
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
    byte[] getData();
    String getSourceNodeId();
}
