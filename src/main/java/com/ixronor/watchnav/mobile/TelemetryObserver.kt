/*
 * Sends each NavigationStateHolder telemetry value to a TelemetryCollector for the activity;
 * observe suspends while collecting.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder

class TelemetryObserver(private val activity: MainActivity) {
    suspend fun observe() {
        NavigationStateHolder.telemetry.collect(TelemetryCollector(activity))
    }
}
