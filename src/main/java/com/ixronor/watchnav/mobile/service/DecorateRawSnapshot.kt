package com.ixronor.watchnav.mobile.service

import android.graphics.Bitmap

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.render.WatchCropGenerator

/**
 * MapLibre snapshot 비트맵을 현재 위치 / 방향 / 경로로 꾸며
 * 워치용 크롭 비트맵을 만드는 CPU 단계.
 */
internal fun decorateRawSnapshot(
    rawSnap: Bitmap,
    pos: GeoPoint,
    bearing: Float,
    route: ActiveRoute?,
): Bitmap = WatchCropGenerator.decorateMapLibreSnapshot(rawSnap, pos, bearing, route)
