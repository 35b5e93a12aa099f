// Stand-in for Huawei Wear Engine (see com/huawei/wearengine/HiWear.java).
package com.huawei.wearengine.auth;

public final class Permission {
    public static final Permission DEVICE_MANAGER = new Permission("device_manager");
    private final String name;

    private Permission(String name) { this.name = name; }

    public String getName() { return name; }
}
