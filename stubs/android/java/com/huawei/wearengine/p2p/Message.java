// Stand-in for Huawei Wear Engine (see com/huawei/wearengine/HiWear.java): type 1 carries bytes,
// type 2 a file.
package com.huawei.wearengine.p2p;

import java.io.File;

public class Message {
    private final int type;
    private final byte[] data;
    private final File file;
    private final String description;

    private Message(int type, byte[] data, File file, String description) {
        this.type = type; this.data = data; this.file = file; this.description = description;
    }

    public int getType() { return type; }
    public byte[] getData() { return data; }
    public File getFile() { return file; }
    public String getDescription() { return description; }

    public static class Builder {
        private byte[] data;
        private File file;
        private String description;

        public Builder setPayload(byte[] bytes) { data = bytes; file = null; return this; }
        public Builder setPayload(File f) { file = f; data = null; return this; }
        public Builder setDescription(String d) { description = d; return this; }
        public Message build() { return new Message(file != null ? 2 : 1, data, file, description); }
    }
}
