/*
 * Turns shared content into a ResolvedRouteRequest by trying several strategies in order and
 * returning the first that succeeds. First a geo: URI with valid coordinates, then that URI's
 * label searched as a place, then an http link expanded and parsed, and finally a place search on
 * plain text. Origin and destination text parsed from the share text feed both the link parser and
 * the text fallback. Null means nothing resolved.
 */
package com.ixronor.watchnav.mobile.net

import android.content.Context
import android.net.Uri
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedRouteRequest
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.cleanNonUrlText
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.decodeUrl
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.expandGoogleMapsShortUrl
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.geoUriRegex
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.isCurrentLocationPhrase
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.isValidCoord
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.parseExpandedGoogleMapsUrl
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.parseOriginAndDestFromShareText
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver.urlExtractRegex

/**
 * Resolves shared text or a data URI (geo: URI, Google Maps link or plain place text) into a route request.
 */
internal suspend fun resolveShareToRouteRequest(
    sharedText: String?,
    dataUri: Uri?,
    context: Context,
): ResolvedRouteRequest? {
    // Joining with a newline lets each regex scan the text and the URI together; for example,
    // "Cafe" plus "geo:1,2" becomes "Cafe\ngeo:1,2".
    val combined = listOfNotNull(sharedText, dataUri?.toString()).joinToString("\n").trim()
    if (combined.isBlank()) return null

    val geoMatch = geoUriRegex.find(combined)
    if (geoMatch != null) {
        val lat = geoMatch.groupValues[1].toDoubleOrNull()
        val lng = geoMatch.groupValues[2].toDoubleOrNull()
        // An unmatched optional label group gives an empty string, which the blank checks below
        // treat as no label.
        val label = geoMatch.groupValues.getOrNull(3)?.let { decodeUrl(it) }?.trim()
        if (lat != null && lng != null && isValidCoord(lat, lng)) {
            val destName =
                when {
                    !label.isNullOrBlank() -> label
                    else -> {
                        // With no label, the name comes from reverse geocoding, which falls back
                        // to formatted coordinates and never returns null.
                        reverseGeocodeName(context, GeoPoint(lat, lng))
                    }
                }
            return ResolvedRouteRequest(
                destination = GeoPoint(lat, lng),
                destinationName = destName,
            )
        }
        // Coordinates were missing or invalid, so the label alone is searched. If the search finds
        // nothing, control falls through to the link and text paths.
        if (!label.isNullOrBlank()) {
            val g = searchPlaces(context, label, limit = 1).firstOrNull()
            if (g != null) {
                return ResolvedRouteRequest(
                    destination = g.point,
                    destinationName = g.name,
                )
            }
        }
    }

    // Origin and destination names from the share text, for the link parser and the search below.
    val (originFromShare, destFromShare) = parseOriginAndDestFromShareText(sharedText)
    // Takes the first URL match in the combined text, or else the whole data URI string, which
    // must still start with "http" to be used.
    val url =
        urlExtractRegex.find(combined)?.value
            ?: dataUri?.toString()

    if (!url.isNullOrBlank() && url.startsWith("http")) {
        val u = expandGoogleMapsShortUrl(url)
        // A null parse falls through to the text search instead of ending resolution.
        parseExpandedGoogleMapsUrl(context, u, originFromShare, destFromShare)?.let { return it }
    }

    // Prefers the parsed destination text, and otherwise uses the shared text after
    // cleanNonUrlText.
    val to = destFromShare ?: cleanNonUrlText(sharedText)
    if (to.isNullOrBlank()) return null
    // If the destination has no place match, the whole request resolves to null.
    val dGeo = searchPlaces(context, to, limit = 1).firstOrNull() ?: return null
    var oPoint: GeoPoint? = null
    var oName: String? = null
    // The origin is searched only when it is given and is not a current-location phrase. If that
    // search fails, both origin fields stay null without failing the request.
    if (originFromShare != null && !isCurrentLocationPhrase(originFromShare)) {
        val o = searchPlaces(context, originFromShare, limit = 1).firstOrNull()
        oPoint = o?.point
        oName = o?.name
    }
    return ResolvedRouteRequest(
        origin = oPoint,
        originName = oName,
        destination = dGeo.point,
        destinationName = dGeo.name,
    )
}
