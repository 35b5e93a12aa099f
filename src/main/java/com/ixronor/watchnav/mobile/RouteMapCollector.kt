/*
 * Redraws each new non-null active route on the main map's style; a null route, a missing map or a
 * missing style draws nothing.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.ActiveRoute

class RouteMapCollector(private val activity: MainActivity) : kotlinx.coroutines.flow.FlowCollector<ActiveRoute?> {
    override suspend fun emit(value: ActiveRoute?) {
        if (value != null) {
            activity.mainMap?.style?.let { activity.drawRouteOnStyle(it, value) }
        }
    }
}
