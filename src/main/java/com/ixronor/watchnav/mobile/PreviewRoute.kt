/*
 * Refreshes the connected watch, scans the route geometry for POIs and speed segments, and, if
 * either list is non-empty and the route is still current, stores an enriched copy and redraws it.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.net.OverpassScanner
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.sync.WearSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/* ─────────────────────── Preview route + background POI / speed enrichment ───────────────────── */

internal suspend fun MainActivity.previewFastRoute(
    scope: CoroutineScope,
    fastRoute: ActiveRoute
) {
    WearSyncManager.refreshConnectedWatch(this)

    val scanned = OverpassScanner.scanAlongRoute(fastRoute.geometry)

    if (scanned != null && (scanned.pois.isNotEmpty() || scanned.speedSegments.isNotEmpty())) {
        // Only apply enrichment if the route hasn't been replaced by another navigation
        val currentRoute = NavigationStateHolder.activeRoute.value
        // The scan may take a while, so the active route is re-read, and it counts as the same
        // route only when its geometry, which the scan followed, is unchanged.
        if (currentRoute != null && currentRoute.geometry == fastRoute.geometry) {
            val enrichedRoute = currentRoute.copy(
                pois = scanned.pois,
                speedSegments = scanned.speedSegments
            )
            NavigationStateHolder.setRoute(enrichedRoute)

            scope.launch(Dispatchers.Main) {
                // A null map or style skips the redraw, but the enriched route is already stored.
                mainMap?.getStyle()?.let { style ->
                    drawRouteOnStyle(style, enrichedRoute)
                }
            }
        }
    }
}
