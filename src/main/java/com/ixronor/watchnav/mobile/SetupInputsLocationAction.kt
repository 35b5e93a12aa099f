/*
 * Takes a live GPS fix, pinned as the destination only when none is set, then refreshes the pins
 * and the route preview.
 */
package com.ixronor.watchnav.mobile

suspend fun setupInputsLocationAction(activity: MainActivity) {
    activity.fetchLiveGpsLocation(moveCameraNow = activity.destinationPlace == null)
    activity.updateOriginAndDestPins()
    activity.previewRouteIfBothReady(false)
}
