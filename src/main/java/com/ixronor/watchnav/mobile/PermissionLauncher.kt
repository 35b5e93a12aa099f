/*
 * Handles a permission result by fetching a live GPS fix with animation.
 */
package com.ixronor.watchnav.mobile

/**
 * Permission launcher result handler.
 */
internal suspend fun MainActivity.onPermissionResult() {
    fetchLiveGpsLocation(moveCameraNow = true)
}
