/*
 * Fetches a replacement route from the current position to the destination and installs it in
 * NavigationStateHolder, then enriches it with POIs and speed segments from an Overpass scan along
 * its geometry.
 */
package com.ixronor.watchnav.mobile.service

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.net.OsrmRouter
import com.ixronor.watchnav.mobile.net.OverpassScanner
import com.ixronor.watchnav.mobile.state.NavigationStateHolder

/**
 * NavigationForegroundService.triggerAutoRerouteIfReady에서 launch되는 블록.
 * 새 경로를 받아 적용하고 경로 주변 메타데이터를 덧붙인다.
 * 성공/실패와 무관하게 끝나면 `isRerouting = false`로 되돌린다.
 */
internal suspend fun autoRerouteIfReady(
    currentPos: GeoPoint,
    dest: GeoPoint,
    oldRoute: ActiveRoute,
    service: NavigationForegroundService,
) {
    try {
        val newRoute = OsrmRouter.fetchRoute(currentPos, dest, oldRoute.destinationName)
        if (newRoute != null) {
            service.offRouteSeconds = 0
            NavigationStateHolder.setRoute(newRoute)
            service.lastFramePosition = null
            // A null scan returns early, leaving the new route without POIs or speed segments,
            // while finally still runs.
            val overpassResult = OverpassScanner.scanAlongRoute(newRoute.geometry)
                ?: return
            val cur = NavigationStateHolder.activeRoute.value
            // The active route is read again because it may have changed during the scan, and
            // metadata is merged only if its geometry is still the one scanned.
            if (cur != null && cur.geometry == newRoute.geometry) {
                NavigationStateHolder.setRoute(
                    cur.copy(
                        pois = overpassResult.pois,
                        speedSegments = overpassResult.speedSegments,
                    )
                )
            }
        }
        // 실패한 재탐색(null)은 기존 경로를 그대로 유지.
    } finally {
        service.isRerouting = false
    }
}
