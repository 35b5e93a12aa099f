/*
 * Turns a typed query into at most limit places, trying a shared Maps link first, then a raw
 * latitude/longitude pair, then the device geocoder topped up by Photon, and Nominatim only when
 * nothing was found.
 */
package com.ixronor.watchnav.mobile.net

import android.content.Context

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace

suspend fun searchPlaces(context: Context, query: String, limit: Int, nearPoint: GeoPoint? = null): List<ResolvedPlace> {
    val normalizedQuery = query.trim()
    // Trimmed queries under two characters return no results and trigger no lookup.
    if (normalizedQuery.length < 2) return emptyList()

    if (normalizedQuery.startsWith("http://") || normalizedQuery.startsWith("https://")) {
        // A link that fails to resolve falls through to the coordinate and text searches.
        resolveShareToRouteRequest(normalizedQuery, null, context)?.let { direct ->
            return listOf(ResolvedPlace(direct.destinationName, "Từ liên kết Google Maps", direct.destination))
        }
    }

    GoogleMapsShareResolver.rawCoordPairRegex.find(normalizedQuery)?.let { match ->
        val lat = match.groupValues[1].toDoubleOrNull()
        val lon = match.groupValues[2].toDoubleOrNull()
        // Only a pair that parses and passes the range check is used; otherwise the text is
        // geocoded.
        if (lat != null && lon != null && GoogleMapsShareResolver.isValidCoord(lat, lon)) {
            val point = GeoPoint(lat, lon)
            return listOf(ResolvedPlace(reverseGeocodeName(context, point), "$lat, $lon", point))
        }
    }

    val out = ArrayList<ResolvedPlace>()
    out += GoogleMapsShareResolver.geocodeWithAndroidNative(context, normalizedQuery, limit)

    if (out.size < limit) {
        // Photon fills only the remaining slots; for example, limit 5 with 3 native hits asks for
        // 2.
        val secondary = GoogleMapsShareResolver.geocodeWithPhoton(normalizedQuery, nearPoint, limit - out.size)
        for (item in secondary) {
            // Skip results lying within 60 m of one already collected
            if (out.any { it.point.distanceToMeters(item.point) < 60.0 }) continue
            out += item
        }
    }

    if (out.isEmpty()) {
        out += GoogleMapsShareResolver.geocodeWithNominatim(normalizedQuery, limit)
    }

    // Caps whatever Nominatim returned.
    return out.take(limit)
}
