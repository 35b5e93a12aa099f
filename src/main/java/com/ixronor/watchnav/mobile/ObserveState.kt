/*
 * Starts one coroutine per state stream in the given scope, since each collect suspends until
 * cancelled, and pushes every value into the views or the map.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects navigation and watch-connection state and wires it to the UI and map.
 */
internal fun MainActivity.observeState(scope: CoroutineScope) {
    scope.launch { NavigationStateHolder.connectedWatchName.collect(StatusChipCollector(this@observeState)) }
    scope.launch { RouteObserver(this@observeState).observe() }
    scope.launch { TelemetryObserver(this@observeState).observe() }
    scope.launch { RoadWindowObserver(this@observeState).observe() }

    scope.launch {
        NavigationStateHolder.connectedWatchName.collect { name ->
            binding.tvWatchBadge.text = if (name != null) getString(R.string.status_watch_connected, name) else getString(R.string.status_no_watch)
        }
    }

    scope.launch {
        NavigationStateHolder.voiceMuted.collect { muted ->
            binding.btnVoiceMute.setImageResource(if (muted) R.drawable.ic_voice_off else R.drawable.ic_voice_on)
        }
    }

    // Redraws only when the point changes, pairing it with the bearing's current value; a bearing
    // change alone redraws nothing here.
    scope.launch {
        NavigationStateHolder.vehiclePoint.collect { point ->
            updateCamerasAndPuck(point, NavigationStateHolder.vehicleBearing.value)
        }
    }
}
