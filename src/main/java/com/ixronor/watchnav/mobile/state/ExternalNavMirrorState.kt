package com.ixronor.watchnav.mobile.state

import com.ixronor.watchnav.shared.ManeuverType

/** Guidance read from a Google Maps or Waze navigation notification. */
data class ExternalNavMirrorState(
    val appSource: String,
    val maneuver: ManeuverType,
    val distanceMeters: Int,
    val distanceText: String,
    val streetName: String,
    val etaLine: String,
    val stepHash: Int,
    val timestamp: Long,
)
