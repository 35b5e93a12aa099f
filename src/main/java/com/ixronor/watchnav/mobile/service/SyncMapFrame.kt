/*
 * Sends one map frame to the watch: the service captures a crop bitmap, which is compressed to
 * WebP and handed to WearSyncManager.
 */
package com.ixronor.watchnav.mobile.service

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.render.WatchCropGenerator
import com.ixronor.watchnav.mobile.sync.WearSyncManager

/** 현재 상태의 프레임을 captureBestCropBitmap으로 가져와
 *  품질 46으로 WebP 압축하여 워치로 전송. */
internal suspend fun syncMapFrame(
    service: NavigationForegroundService,
    pos: GeoPoint,
    bearing: Float,
    route: ActiveRoute?,
) {
    val frame = service.captureBestCropBitmap(pos, bearing, route) ?: return
    val webpData = WatchCropGenerator.compressToWebp(frame, 46)
    WearSyncManager.sendMapFrame(service, webpData)
}
