/*
 * Converts a regex match into a GeoPoint, reading longitude from group 1 before latitude from
 * group 2.
 */
package com.ixronor.watchnav.mobile.net

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.isValidCoord

internal val ParseWaypoint: (MatchResult) -> GeoPoint? = {
    val lng = it.groupValues[1].toDoubleOrNull()
    val lat = it.groupValues[2].toDoubleOrNull()
    if (lat != null && lng != null && isValidCoord(lat, lng)) GeoPoint(lat, lng) else null
}
