package com.ixronor.watchnav.mobile.model

import com.ixronor.watchnav.shared.HazardType

/** A camera, traffic light or alert on the map; speedLimitKmh is null when the source gives none. */
data class OsmPoi(
    val type: HazardType,
    val point: GeoPoint,
    val speedLimitKmh: Int?,
    val label: String,
)
