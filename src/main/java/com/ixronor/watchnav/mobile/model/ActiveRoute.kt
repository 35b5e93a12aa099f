package com.ixronor.watchnav.mobile.model

import com.ixronor.watchnav.shared.ManeuverType

/** A routed trip: its polyline, turn steps, totals and the POIs and speed limits found along it. */
data class ActiveRoute(
    val geometry: List<GeoPoint>,
    val steps: List<RouteStep>,
    val totalDistanceMeters: Double,
    val totalDurationSeconds: Double,
    val destinationName: String,
    val pois: List<OsmPoi> = emptyList(),
    val speedSegments: List<RoadSpeedSegment> = emptyList(),
)

/** One manoeuvre of the route, placed where it happens. */
data class RouteStep(
    val location: GeoPoint,
    val maneuver: ManeuverType,
    val streetName: String?,
)
