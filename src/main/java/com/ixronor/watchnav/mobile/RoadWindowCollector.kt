/*
 * Treats each road-window change as a cue to redraw the current active route on the main map.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.RoadKnowledge

class RoadWindowCollector(private val activity: MainActivity) : kotlinx.coroutines.flow.FlowCollector<RoadKnowledge.RoadWindow?> {
    override suspend fun emit(value: RoadKnowledge.RoadWindow?) {
        // The emitted window is not read; the drawn route comes from NavigationStateHolder, and
        // nothing is drawn without one.
        val route = NavigationStateHolder.activeRoute.value
        if (route != null) {
            activity.mainMap?.style?.let { activity.drawRouteOnStyle(it, route) }
        }
    }
}
