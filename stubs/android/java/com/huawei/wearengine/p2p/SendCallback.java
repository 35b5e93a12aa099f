// Stand-in for Huawei Wear Engine (see com/huawei/wearengine/HiWear.java).
package com.huawei.wearengine.p2p;

public interface SendCallback {
    void onSendResult(int resultCode);
    void onSendProgress(long progress);
}
