package com.ixronor.watchnav.mobile.model

/** A road polyline with its posted limit; 0 means the road is known but its limit is not. */
data class RoadSpeedSegment(val points: List<GeoPoint>, val maxSpeedKmh: Int)
