// Stand-in for Huawei Wear Engine (com.huawei.wearengine), which needs Huawei Health and a bonded
// Huawei watch; neither is here. No permission is granted, no device is bonded, and sends fail.
// Only the members the app calls.
package com.huawei.wearengine;

import android.content.Context;
import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.p2p.P2pClient;

public final class HiWear {
    private HiWear() {}

    public static AuthClient getAuthClient(Context context) { return new AuthClient(); }

    public static DeviceClient getDeviceClient(Context context) { return new DeviceClient(); }

    public static P2pClient getP2pClient(Context context) { return new P2pClient(); }
}
