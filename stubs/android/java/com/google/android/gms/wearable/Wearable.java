// Stand-in for Google Play services wearable (com.google.android.gms.wearable), the Wear OS data
// layer, which can't run here. It holds the host's paired watches: none by default, so no node is
// connected; a host (the tests) pairs one with pair(). A message to a paired node is kept on it,
// and a message to any other node fails. Only the members the app calls.
package com.google.android.gms.wearable;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Wearable {
    private Wearable() {}

    private static final List<PairedNode> paired = new CopyOnWriteArrayList<>();

    /** The host pairs a watch; it is connected until unpairAll. */
    public static PairedNode pair(String id, String displayName) {
        PairedNode node = new PairedNode(id, displayName);
        paired.add(node);
        return node;
    }

    public static void unpairAll() { paired.clear(); }

    public static NodeClient getNodeClient(Context context) { return new NodeClient(); }

    public static MessageClient getMessageClient(Context context) { return new MessageClient(); }

    public static class NodeClient {
        public Task<List<Node>> getConnectedNodes() { return Tasks.forResult(new ArrayList<>(paired)); }
    }

    public static class MessageClient {
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            for (PairedNode node : paired) {
                if (node.getId().equals(nodeId)) {
                    node.received.add(new Message(path, data));
                    return Tasks.forResult(node.received.size());
                }
            }
            return Tasks.forException(new IllegalStateException("No Wear OS node " + nodeId));
        }
    }

    /** A watch the host paired, with the messages the phone sent it. */
    public static final class PairedNode implements Node {
        private final String id;
        private final String displayName;
        public final List<Message> received = new CopyOnWriteArrayList<>();

        PairedNode(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override public String getId() { return id; }
        @Override public String getDisplayName() { return displayName; }
    }

    public static final class Message {
        public final String path;
        public final byte[] data;

        Message(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }
    }
}
