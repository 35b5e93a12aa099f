// Stand-in for Huawei HMF tasks (see Task.java).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
