/*
 * Draws Web Mercator raster map tiles onto a watch canvas, rotated to the heading and scaled to
 * the requested ground resolution, and downloads missing tiles in the background. drawRealMapTiles
 * projects the center point to global pixel coordinates, draws every cached tile in a 5x5 block
 * and hands the missing ones to prefetchTile. warmUpAround queues a 3x3 block at zoom 16 before
 * anything is drawn. Downloads run on a four-thread pool and land in the shared LRU cache, so they
 * appear on a later draw call, while the in-flight key set allows one download per tile key at a
 * time.
 */
package com.ixronor.watchnav.mobile.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.LruCache
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.ui.MapThemeMode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 워치용 지도 타일(OSM / 위성) 메모리 캐시 및 캔버스 렌더러
 */
object WatchTileCache {
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * Holds at most 80 bitmaps, each counted as one entry since sizeOf is not overridden; keys
     * look like "osm/16/x/y" or "sat/16/x/y".
     */
    private val cache = LruCache<String, Bitmap>(80)
    private val downloadPool = Executors.newFixedThreadPool(4)
    /**
     * Concurrent set of tile keys currently being downloaded, shared by the calling thread and the
     * pool threads.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    // 다크 테마용 반전 + 남색 톤 컬러 매트릭스
    private val darkNavyPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        colorFilter = ColorMatrixColorFilter(
            floatArrayOf(
                -0.86f, 0f, 0f, 0f, 228f,
                0f, -0.84f, 0f, 0f, 232f,
                0f, 0f, -0.72f, 0f, 240f,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }
    private val normalTilePaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private const val TILE_PX = 256.0

    fun drawRealMapTiles(
        canvas: Canvas,
        center: GeoPoint,
        bearingDeg: Float,
        anchorX: Float,
        anchorY: Float,
        metersPerPixel: Double, // 미터/픽셀 비율
        theme: MapThemeMode
    ): Boolean {
        // Resolutions up to 2.4 meters per pixel use zoom 16, and coarser ones use zoom 15.
        val z = if (metersPerPixel <= 2.4) 16 else 15
        val n = 1 shl z
        
        val scale = TILE_PX * n
        val px = ((center.lon + 180.0) / 360.0) * scale
        val latRad = Math.toRadians(center.lat)
        // Web Mercator projection to global pixels at this zoom; for example, longitude 0 at zoom
        // 16 gives px = 0.5 × 256 × 65536, so the center tile x is 32768.
        val py = ((1.0 - Math.log(tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0) * scale

        // Ratio of the ground size of one tile pixel at this latitude and zoom to metersPerPixel,
        // so that tiles are drawn at the requested ground resolution.
        val tileScaleFactor = (156543.03392 * Math.cos(latRad) / n / metersPerPixel).toFloat()

        val centerTileX = floor(px / TILE_PX).toInt()
        val centerTileY = floor(py / TILE_PX).toInt()

        val drawRange = 2
        var hasDrawn = false

        val baseProvider = if (theme == MapThemeMode.SATELLITE) "sat" else "osm"
        val activePaint = when (theme) {
            MapThemeMode.GOOGLE_BRIGHT, MapThemeMode.SATELLITE -> normalTilePaint
            MapThemeMode.GNAVI_FIORD, MapThemeMode.CARPLAY_DARK -> darkNavyPaint
        }

        // Order matters: move to the anchor, rotate against the bearing so the heading points up,
        // then scale, so that tile offsets below can stay in unscaled tile pixels relative to the
        // center point; restore undoes all three.
        canvas.save()
        canvas.translate(anchorX, anchorY)
        canvas.rotate(-bearingDeg)
        canvas.scale(tileScaleFactor, tileScaleFactor)

        for (dy in -drawRange..drawRange) {
            val ty = centerTileY + dy
            // Rows beyond the poles do not exist, so they are skipped rather than wrapped.
            if (ty < 0 || ty >= n) continue

            for (dx in -drawRange..drawRange) {
                var tx = centerTileX + dx
                // Columns wrap around in longitude; with n = 65536, tx = -1 becomes 65535.
                tx = ((tx % n) + n) % n

                val key = "$baseProvider/$z/$tx/$ty"
                val bmp = cache.get(key)
                if (bmp != null) {
                    val drawX = (tx * TILE_PX - px).toFloat()
                    val drawY = (ty * TILE_PX - py).toFloat()

                    canvas.drawBitmap(bmp, drawX, drawY, activePaint)
                    hasDrawn = true
                } else {
                    // Missing tiles are only requested here, and they show up on a later call once
                    // the download has cached them.
                    prefetchTile(key, z, tx, ty, baseProvider == "sat")
                }
            }
        }
        canvas.restore()

        // False when no cached tile was drawn, so the caller can tell that nothing is on screen
        // yet.
        return hasDrawn
    }

    fun warmUpAround(center: GeoPoint, isSatellite: Boolean = false) {
        val z = 16
        val n = 1 shl z
        val scale = TILE_PX * n
        val px = ((center.lon + 180.0) / 360.0) * scale
        val latRad = Math.toRadians(center.lat)
        val py = ((1.0 - Math.log(tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0) * scale

        val centerTileX = floor(px / TILE_PX).toInt()
        val centerTileY = floor(py / TILE_PX).toInt()

        val base = if (isSatellite) "sat" else "osm"
        for (dy in -1..1) {
            for (dx in -1..1) {
                val tx = (((centerTileX + dx) % n) + n) % n
                // Unlike drawing, rows are clamped to the valid range, so near a pole the same row
                // key can come up twice; the cache check and the in-flight set keep that from
                // starting a second download.
                val ty = max(0, min(n - 1, centerTileY + dy))
                val key = "$base/$z/$tx/$ty"
                if (cache.get(key) == null) {
                    prefetchTile(key, z, tx, ty, isSatellite)
                }
            }
        }
    }

    private fun prefetchTile(key: String, z: Int, x: Int, y: Int, isSat: Boolean) {
        // add returns false when the key is already downloading, so each key has at most one
        // queued task.
        if (!inFlight.add(key)) return
        downloadPool.execute {
            try {
                val urlStr = if (isSat) {
                    // Esri ArcGIS: Zoom/Y/X 순서
                    "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/$z/$y/$x"
                } else {
                    "https://tile.openstreetmap.org/$z/$x/$y.png"
                }
                val request = Request.Builder()
                    .url(urlStr)
                    .header("User-Agent", "ExampleWatchNav/4.0 (Android; Huawei Watch 2)")
                    .build()
                // Blocking call on a pool thread; an exception or an unsuccessful response leaves
                // the cache unchanged.
                val response = client.newCall(request).execute()
                response.use {
                    if (it.isSuccessful) {
                        val bytes = it.body?.bytes()
                        if (bytes != null) {
                            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            if (bmp != null) {
                                // Bytes that fail to decode are not cached.
                                cache.put(key, bmp)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // 다운로드 실패는 무시 (다음 요청 시 다시 시도)
            } finally {
                // Clears the key even after an exception, so the tile can be requested again on
                // the next draw.
                inFlight.remove(key)
            }
        }
    }
}
