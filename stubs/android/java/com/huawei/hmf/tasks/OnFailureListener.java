// Stand-in for Huawei HMF tasks (see Task.java).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
