// Stand-in for Huawei Wear Engine (see com/huawei/wearengine/HiWear.java).
package com.huawei.wearengine.device;

public class Device {
    private final String name, model, uuid;
    private final boolean connected;

    public Device(String name, String model, String uuid, boolean connected) {
        this.name = name; this.model = model; this.uuid = uuid; this.connected = connected;
    }

    public String getName() { return name; }
    public String getModel() { return model; }
    public String getUuid() { return uuid; }
    public boolean isConnected() { return connected; }
}
