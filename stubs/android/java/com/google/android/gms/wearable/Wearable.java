// Stand-in for Google Play services wearable (com.google.android.gms.wearable), the Wear OS data
// layer, which can't run here: no Wear OS watch is paired, so no node is connected and a message
// to a node fails. Only the members the app calls.
package com.google.android.gms.wearable;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.List;

public final class Wearable {
    private Wearable() {}

    public static NodeClient getNodeClient(Context context) { return new NodeClient(); }

    public static MessageClient getMessageClient(Context context) { return new MessageClient(); }

    public static class NodeClient {
        public Task<List<Node>> getConnectedNodes() { return Tasks.forResult(Collections.emptyList()); }
    }

    public static class MessageClient {
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            return Tasks.forException(new IllegalStateException("No Wear OS node " + nodeId));
        }
    }
}
