/*
 * Sends every active-route value, null included, to a RouteMapCollector, which draws only non-null
 * routes.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder

class RouteObserver(private val activity: MainActivity) {
    suspend fun observe() {
        NavigationStateHolder.activeRoute.collect(RouteMapCollector(activity))
    }
}
