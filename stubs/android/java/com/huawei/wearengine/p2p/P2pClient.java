// Stand-in for Huawei Wear Engine (see com/huawei/wearengine/HiWear.java): with no bonded watch,
// nothing is installed on one and every send or registration fails.
package com.huawei.wearengine.p2p;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.device.Device;

public class P2pClient {
    private String peerPkgName, peerFingerPrint;

    public P2pClient setPeerPkgName(String name) { peerPkgName = name; return this; }
    public P2pClient setPeerFingerPrint(String fingerPrint) { peerFingerPrint = fingerPrint; return this; }

    public Task<Boolean> isAppInstalled(Device device, String pkgName) { return Task.forResult(false); }

    public Task<Void> registerReceiver(Device device, Receiver receiver) {
        return Task.forException(new IllegalStateException("Huawei watch not connected"));
    }

    public Task<Void> send(Device device, Message message, SendCallback callback) {
        return Task.forException(new IllegalStateException("Huawei watch not connected"));
    }
}
