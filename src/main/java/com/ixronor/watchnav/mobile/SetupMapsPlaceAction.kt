/*
 * Names a map-picked point by reverse geocoding and puts it in the target field, then previews the
 * route if both ends are set.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace
import com.ixronor.watchnav.mobile.net.reverseGeocodeName

suspend fun setupMapsPlaceAction(activity: MainActivity, pt: GeoPoint, targetField: MainActivity.EditingField) {
    val name = reverseGeocodeName(activity, pt)
    val place = ResolvedPlace(name = name, point = pt)
    if (targetField == MainActivity.EditingField.ORIGIN) {
        activity.setOriginPlace(place)
        // After the origin is set, the next pick goes to the destination.
        activity.activeEditingField = MainActivity.EditingField.DESTINATION
    } else {
        activity.setDestinationPlace(place)
    }
    activity.previewRouteIfBothReady(false)
}
