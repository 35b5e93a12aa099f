/*
 * Collects RoadKnowledge window changes into a RoadWindowCollector, so each change triggers a
 * route redraw on the map.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.RoadKnowledge

class RoadWindowObserver(private val activity: MainActivity) {
    suspend fun observe() {
        RoadKnowledge.window.collect(RoadWindowCollector(activity))
    }
}
