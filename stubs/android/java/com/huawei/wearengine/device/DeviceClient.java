// Stand-in for Huawei Wear Engine (see com/huawei/wearengine/HiWear.java): no watch is bonded.
package com.huawei.wearengine.device;

import com.huawei.hmf.tasks.Task;
import java.util.Collections;
import java.util.List;

public class DeviceClient {
    public Task<List<Device>> getAllBondedDevices() { return Task.forResult(Collections.emptyList()); }
}
