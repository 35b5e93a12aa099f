/*
 * Builds 390×390 watch map frames centred on the vehicle and encodes them as WebP. One path
 * decorates a map snapshot, and the other draws a fallback from cached tiles or road segments.
 * Both paths use the same anchor, projection and POI clip band. POIs go on top of the map and
 * route, and the puck is drawn last. Call init first so POIs draw as bitmap badges; until then
 * drawPoiBadge falls back to vector shapes. viewWidthMeters is read on every projection, so
 * changing it rescales the next frame.
 */
package com.ixronor.watchnav.mobile.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build

import androidx.core.content.ContextCompat

import com.ixronor.watchnav.mobile.R
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.shared.HazardType

import java.io.ByteArrayOutputStream
import java.util.HashMap

import kotlin.math.cos
import kotlin.math.sin

/**
 * Watch cropped map renderer.
 *
 * Composes a local representation around the vehicle from:
 * - nearby POIs (RoadKnowledge)
 * - route polyline
 * - road segments (when no map tiles are available)
 * - the vehicle puck
 */
object WatchCropGenerator {

    /**
     * Frame width and height in pixels; both renderers draw at this size and compressToWebp
     * rescales any other size to it.
     */
    const val FRAME_SIZE = 390
    /**
     * Filled once by init and afterwards only read, without locking, by drawPoiBadge.
     */
    private val poiIconBitmaps = HashMap<HazardType, Bitmap>()

    // Visual scale: width of the frame in meters.
    @Volatile
    var viewWidthMeters: Double = 600.0

    /**
     * Written only by renderPocketFallbackCrop, so it describes the most recent fallback frame,
     * not snapshot decorations.
     */
    @Volatile
    var lastRenderHadTiles: Boolean = false

    fun init(context: Context) {
        // Double-checked guard: the unlocked check skips the lock once badges exist, and the check
        // inside the lock stops two concurrent first callers from both building the map.
        if (poiIconBitmaps.isNotEmpty()) return
        synchronized(poiIconBitmaps) {
            if (poiIconBitmaps.isNotEmpty()) return
            val app = context.applicationContext
            poiIconBitmaps[HazardType.RED_LIGHT_CAMERA] = buildBadgeBitmap(app, R.drawable.ic_hazard_red_light_camera, Color.parseColor("#EF4444"))
            poiIconBitmaps[HazardType.SPEED_CAMERA] = buildBadgeBitmap(app, R.drawable.ic_hazard_speed_camera, Color.parseColor("#EF4444"))
            poiIconBitmaps[HazardType.TRAFFIC_LIGHT] = buildBadgeBitmap(app, R.drawable.ic_hazard_traffic_light, Color.parseColor("#0F172A"))
            poiIconBitmaps[HazardType.WAZE_POLICE] = buildBadgeBitmap(app, R.drawable.ic_hazard_police, Color.parseColor("#2563EB"))
            poiIconBitmaps[HazardType.WAZE_HAZARD] = buildBadgeBitmap(app, R.drawable.ic_hazard_warning, Color.parseColor("#F59E0B"))
        }
    }

    /**
     * Each badge is 26 px: a white disc, a coloured ring and the icon inset 5 px on each side, so
     * the icon is 16×16. Radius 13 − 1.5 = 11.5 plus half the 2.2 stroke reaches 12.6, so the ring
     * stays inside the bitmap. If the drawable is missing, only the disc and ring are drawn.
     */
    private fun buildBadgeBitmap(context: Context, iconRes: Int, ringColor: Int): Bitmap {
        val size = 26
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val cx = size / 2f
        val cy = size / 2f
        val radius = size / 2f - 1.5f
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ringColor
            style = Paint.Style.STROKE
            strokeWidth = 2.2f
        }
        canvas.drawCircle(cx, cy, radius, bgPaint)
        canvas.drawCircle(cx, cy, radius, ringPaint)
        val icon = ContextCompat.getDrawable(context, iconRes)
        if (icon != null) {
            val pad = 5
            icon.setBounds(pad, pad, size - pad, size - pad)
            icon.draw(canvas)
        }
        return out
    }

    /**
     * At the default 600 m width this is 600 / 390 ≈ 1.54 m per pixel.
     */
    private val metersPerPixel: Double
        get() = viewWidthMeters / FRAME_SIZE

    fun compressToWebp(bitmap: Bitmap, quality: Int = 84): ByteArray {
        // Rescaling only happens when the input is not already FRAME_SIZE square; otherwise the
        // input bitmap is compressed as is.
        val scaled = if (bitmap.width != FRAME_SIZE || bitmap.height != FRAME_SIZE) {
            Bitmap.createScaledBitmap(bitmap, FRAME_SIZE, FRAME_SIZE, true)
        } else bitmap
        val out = ByteArrayOutputStream(18000)
        // WEBP_LOSSY exists from API 30; older releases only offer the deprecated WEBP constant.
        val fmt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }
        scaled.compress(fmt, quality, out)
        return out.toByteArray()
    }

    /** Overlays POIs and the vehicle puck on a MapLibre snapshot. */
    fun decorateMapLibreSnapshot(
        rawSnapshot: Bitmap,
        center: GeoPoint,
        bearingDeg: Float,
        route: ActiveRoute?,
    ): Bitmap {
        // The copy always yields a new mutable ARGB_8888 bitmap, so the Canvas can draw on it and
        // rawSnapshot itself is never changed.
        val out = Bitmap.createScaledBitmap(rawSnapshot, FRAME_SIZE, FRAME_SIZE, true).copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        // The anchor sits slightly above the middle, at y = 187.2, so a little more of the road
        // ahead is visible.
        val anchor = PointF(FRAME_SIZE * 0.5f, FRAME_SIZE * 0.48f)
        RoadKnowledge.mergedPois(route).forEach { poi ->
            val (sx, sy) = projectToWatchScreen(center, poi.point, bearingDeg, anchor.x, anchor.y)
            // Badges are kept 14 px from the sides and top, about half a 26 px badge, so they are
            // not cut off. The lower limit is 243.75 px, so POIs far behind the puck are dropped.
            if (sx in 14f..(FRAME_SIZE - 14f) && sy in 14f..(FRAME_SIZE * 0.625f)) {
                drawPoiBadge(canvas, sx, sy, poi.type)
            }
        }
        drawVehiclePuck(canvas, anchor.x, anchor.y)
        return out
    }

    /** Pocket fallback: dark backdrop, map tiles (or road segments), route, POIs and puck. */
    fun renderPocketFallbackCrop(
        center: GeoPoint,
        bearingDeg: Float,
        route: ActiveRoute?,
    ): Bitmap {
        val out = Bitmap.createBitmap(FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Fills the frame with the dark backdrop, so any area not covered by tiles stays dark.
        canvas.drawRect(0f, 0f, FRAME_SIZE.toFloat(), FRAME_SIZE.toFloat(), bgPaint)
        val anchor = PointF(FRAME_SIZE * 0.5f, FRAME_SIZE * 0.48f)

        // The Boolean result both records the outcome and decides whether the road-segment
        // backdrop below is drawn.
        lastRenderHadTiles = WatchTileCache.drawRealMapTiles(
            canvas,
            center,
            bearingDeg,
            anchor.x,
            anchor.y,
            metersPerPixel,
            NavigationStateHolder.mapTheme.value,
        )
        if (!lastRenderHadTiles) {
            // Segments with fewer than two points cannot form a line and are skipped.
            RoadKnowledge.mergedSegments(route).forEach { segment ->
                if (segment.points.size < 2) return@forEach
                val path = Path()
                segment.points.forEachIndexed { idx, geo ->
                    val (sx, sy) = projectToWatchScreen(center, geo, bearingDeg, anchor.x, anchor.y)
                    if (idx == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                }
                canvas.drawPath(path, gridRoadPaint)
            }
        }

        route?.let { active ->
            if (active.geometry.size >= 2) {
                val path = Path()
                var drawn = false
                active.geometry.forEachIndexed { idx, geo ->
                    val (sx, sy) = projectToWatchScreen(center, geo, bearingDeg, anchor.x, anchor.y)
                    if (idx == 0) {
                        path.moveTo(sx, sy)
                    } else {
                        path.lineTo(sx, sy)
                        drawn = true
                    }
                }
                // The route is drawn twice: the 16 px border first, then the 10 px core on top,
                // which leaves a 3 px outline on each side.
                if (drawn) {
                    canvas.drawPath(path, routeBorderPaint)
                    canvas.drawPath(path, routeCorePaint)
                }
            }
        }

        // POIs are drawn after tiles, roads and route so they stay on top, and the puck is drawn
        // after them.
        RoadKnowledge.mergedPois(route).forEach { poi ->
            val (sx, sy) = projectToWatchScreen(center, poi.point, bearingDeg, anchor.x, anchor.y)
            if (sx in 14f..(FRAME_SIZE - 14f) && sy in 14f..(FRAME_SIZE * 0.625f)) {
                drawPoiBadge(canvas, sx, sy, poi.type)
            }
        }

        drawVehiclePuck(canvas, anchor.x, anchor.y)
        return out
    }

    // Local equirectangular projection around center, rotated by heading; screen y grows downward.
    private fun projectToWatchScreen(
        center: GeoPoint,
        target: GeoPoint,
        headingDeg: Float,
        screenCx: Float,
        screenCy: Float,
    ): Pair<Float, Float> {
        // About 111,320 m per degree of longitude at the equator, shrunk by cos(latitude). At
        // latitude 60°, 0.001° of longitude ≈ 55.7 m.
        val dx = (target.lon - center.lon) * 111_320.0 * cos(Math.toRadians(center.lat))
        val dy = (target.lat - center.lat) * 110_540.0
        // Rotating by the heading puts the direction of travel straight up. With a heading of 90°
        // (east), a point 154 m east gives rx = 0 and ry = 154, which lands about 100 px above the
        // anchor at the default scale.
        val phi = Math.toRadians(headingDeg.toDouble())
        val rx = dx * cos(phi) - dy * sin(phi)
        val ry = dx * sin(phi) + dy * cos(phi)
        val sx = (screenCx + rx / metersPerPixel).toFloat()
        // ry is subtracted because screen y grows downward while positive ry means ahead.
        val sy = (screenCy - ry / metersPerPixel).toFloat()
        return sx to sy
    }

    /**
     * An unknown type falls back to the hazard badge. After init every type therefore gets a
     * bitmap, centred on the projected point.
     */
    private fun drawPoiBadge(canvas: Canvas, x: Float, y: Float, type: HazardType) {
        (poiIconBitmaps[type] ?: poiIconBitmaps[HazardType.WAZE_HAZARD])?.let { icon ->
            val left = x - icon.width / 2f
            val top = y - icon.height / 2f
            canvas.drawBitmap(icon, left, top, null)
            return
        }

        // These vector shapes are reached only when no badge bitmaps exist, that is before init.
        // Cameras get a red 12 px disc with a white outline and centre dot.
        if (type == HazardType.RED_LIGHT_CAMERA || type == HazardType.SPEED_CAMERA) {
            val cameraDiscPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#DC2626")
            }
            val cameraPaintOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 2.5f
            }
            canvas.drawCircle(x, y, 12f, cameraDiscPaint)
            canvas.drawCircle(x, y, 12f, cameraPaintOutline)
            val cameraPaintDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
            }
            canvas.drawCircle(x, y, 5f, cameraPaintDot)
            return
        }

        // Traffic light: a 15×30 rounded box with red, amber and green dots 8 px apart. Any other
        // type draws nothing on this path.
        if (type == HazardType.TRAFFIC_LIGHT) {
            val r = 7.5f
            val h = 15f
            val box = RectF(x - r, y - h, x + r, y + h)
            val trafficBoxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#0F172A")
            }
            val trafficOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 1.6f
            }
            canvas.drawRoundRect(
                box,
                4f,
                4f,
                trafficBoxPaint,
            )
            canvas.drawRoundRect(
                box,
                4f,
                4f,
                trafficOutlinePaint,
            )
            val trafficDotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            trafficDotPaint.color = Color.parseColor("#EF4444")
            canvas.drawCircle(x, y - 8f, 3.2f, trafficDotPaint)
            trafficDotPaint.color = Color.parseColor("#F59E0B")
            canvas.drawCircle(x, y, 3.2f, trafficDotPaint)
            trafficDotPaint.color = Color.parseColor("#22C55E")
            canvas.drawCircle(x, y + 8f, 3.2f, trafficDotPaint)
        }
    }

    /**
     * The chevron always points up, with its tip 7.5 px above the centre, because the projection
     * already rotates the map to the heading. The halo has radius 19, and the filled disc has
     * radius 13 with a white stroke.
     */
    private fun drawVehiclePuck(canvas: Canvas, cx: Float, cy: Float) {
        canvas.drawCircle(cx, cy, 19f, puckHaloPaint)
        canvas.drawCircle(cx, cy, 13f, puckFillPaint)
        canvas.drawCircle(cx, cy, 13f, puckStrokePaint)
        val chev = Path().apply {
            moveTo(cx, cy - 7.5f)
            lineTo(cx - 6.0f, cy + 5.8f)
            lineTo(cx, cy + 2.8f)
            lineTo(cx + 6.0f, cy + 5.8f)
            close()
        }
        canvas.drawPath(chev, chevronPaint)
    }

    // ── Base palette: dark navigation theme ──
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#0D1520")
    }

    // Distance rings
    private val ring100mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1D2D44")
        style = Paint.Style.STROKE
        strokeWidth = 1.5f
    }

    // Road segments drawn when no map tiles are available.
    private val gridRoadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // At 12 px wide, road segments are narrower than the 16 px route border, so a route on the
        // same road still shows its outline.
        color = Color.parseColor("#283952")
        style = Paint.Style.STROKE
        strokeWidth = 12f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // Route: border + core line
    private val routeBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#185ABC")
        style = Paint.Style.STROKE
        strokeWidth = 16f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val routeCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4285F4")
        style = Paint.Style.STROKE
        strokeWidth = 10f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val puckHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // This colour is in ARGB form; alpha 0x44 makes the halo about 27% opaque, so the map
        // shows through around the puck.
        color = Color.parseColor("#444285F4")
        style = Paint.Style.FILL
    }

    private val puckFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1A73E8")
        style = Paint.Style.FILL
    }

    private val puckStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3.5f
    }

    private val chevronPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
}
