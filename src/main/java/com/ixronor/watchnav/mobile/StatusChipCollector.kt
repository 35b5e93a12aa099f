/*
 * Passes each emitted status string unchanged to the activity's updateStatusChipText, once per
 * emission.
 */
package com.ixronor.watchnav.mobile

class StatusChipCollector(private val activity: MainActivity) : kotlinx.coroutines.flow.FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        activity.updateStatusChipText(value)
    }
}
