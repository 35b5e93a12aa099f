/*
 * Fills one route field from typed text, either applying a whole route taken from a link or
 * setting the top place match, then previewing once both ends exist.
 */
package com.ixronor.watchnav.mobile

import android.widget.Toast

import com.ixronor.watchnav.mobile.net.resolveShareToRouteRequest
import com.ixronor.watchnav.mobile.net.searchPlaces

// Links are resolved as shared routes first; anything else is searched as a place name.
suspend fun resolveManualFieldTextAction(raw: String, activity: MainActivity, field: MainActivity.EditingField) {
    val isUrl = raw.startsWith("http://") || raw.startsWith("https://")
    if (isUrl) {
        val req = resolveShareToRouteRequest(raw, null, activity)
        // A link that yields no route request falls through to the place search below instead of
        // failing.
        if (req != null) {
            activity.applyResolvedRouteRequest(req, false)
            return
        }
    }
    // A limit of 1 asks for a single candidate, and the effective origin point is passed along
    // with the query.
    val matches = searchPlaces(activity, raw, 1, activity.getEffectiveOriginPoint())
    val topPlace = matches.firstOrNull()
    if (topPlace != null) {
        if (field == MainActivity.EditingField.ORIGIN) activity.setOriginPlace(topPlace)
        else activity.setDestinationPlace(topPlace)
        activity.previewRouteIfBothReady(false)
    } else {
        Toast.makeText(activity, "Không tìm thấy địa chỉ: $raw", Toast.LENGTH_SHORT).show()
    }
}
