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
private fun MainActivity.observeState(scope: CoroutineScope) {
    scope.launch { observeWatchStatus() }
    scope.launch { observeRoute() }
    scope.launch { observeNavigation() }

    scope.launch {
        NavigationStateHolder.connectedWatchName.collect { name ->
            binding.tvWatchStatus.text = if (name != null) getString(R.string.status_watch_connected, name) else getString(R.string.status_no_watch)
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
