// Stand-in for Huawei Wear Engine (see com/huawei/wearengine/HiWear.java): without Huawei Health
// nothing is granted, so a request is cancelled.
package com.huawei.wearengine.auth;

import com.huawei.hmf.tasks.Task;

public class AuthClient {
    public Task<Boolean> checkPermission(Permission permission) { return Task.forResult(false); }

    public Task<Void> requestPermission(AuthCallback callback, Permission... permissions) {
        callback.onCancel();
        return Task.forResult(null);
    }
}
