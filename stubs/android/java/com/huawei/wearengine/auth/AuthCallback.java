// Stand-in for Huawei Wear Engine (see com/huawei/wearengine/HiWear.java).
package com.huawei.wearengine.auth;

public interface AuthCallback {
    void onOk(Permission[] permissions);
    void onCancel();
}
