package com.ixronor.watchnav.mobile.service

import android.graphics.Bitmap

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.render.WatchCropGenerator

/**
 * 주머니 모드 fallback — MapLibre snapshot 없이 크롭 비트맵을 렌더링.
 */
internal fun pocketFallbackCrop(
    pos: GeoPoint,
    bearing: Float,
    route: ActiveRoute?,
): Bitmap = WatchCropGenerator.renderPocketFallbackCrop(pos, bearing, route)
