/*
 * Suspends until RoadKnowledge.ensureCovering returns for the given position, passing it straight
 * through.
 */
package com.ixronor.watchnav.mobile.service

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.state.RoadKnowledge

/** 현재 디바이스 위치가 RoadKnowledge 커버리지에 포함되도록 보장. */
internal suspend fun ensureCoveringAt(pos: GeoPoint) {
    RoadKnowledge.ensureCovering(pos)
}
