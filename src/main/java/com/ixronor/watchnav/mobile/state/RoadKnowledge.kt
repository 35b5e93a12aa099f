/*
 * Keeps a window of POIs and speed-limit segments fetched around the vehicle and merges it with
 * route data and offline lookups to answer POI and speed-limit queries. ensureCovering refetches
 * through OverpassScanner when the vehicle moves away from the window centre and publishes the
 * result through a StateFlow, while reset clears it. The merge functions read whatever window is
 * current, and speedLimitAt looks at merged segments only when the offline data has no limit. The
 * window, failure time and fetching flag are the shared state between these calls.
 */
package com.ixronor.watchnav.mobile.state

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.mobile.model.RoadSpeedSegment
import com.ixronor.watchnav.mobile.net.OverpassScanner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs
import kotlin.math.cos

/**
 * Bộ nhớ "bản đồ trong đầu" của app — 2 lớp:
 *
 * 1. OFFLINE (NGUỒN CHÍNH, KHÔNG CẦN MẠNG) — [OfflineVietnamData]: camera + giới
 *    hạn tốc độ từng đoạn, tra cục bộ.
 * 2. DYNAMIC (PHỤ) — vùng quanh xe (bán kính ~1.5km) lấy từ Overpass.
 */
object RoadKnowledge {

    /** bán kính vùng động quanh xe (m) */
    private const val WINDOW_RADIUS_M = 1_500
    /** sau một lần tải thất bại, chờ khoảng này rồi mới thử lại */
    private const val RETRY_AFTER_FAIL_MS = 15_000L

    /**
     * Snapshot of one successful scan; center is the position passed to ensureCovering and decides
     * when the next fetch happens.
     */
    data class RoadWindow(
        val center: GeoPoint,
        val radiusM: Int,
        val pois: List<OsmPoi>,
        val segments: List<RoadSpeedSegment>,
    )

    /**
     * Null until the first successful scan or after reset; the merge functions treat null as an
     * empty list.
     */
    private val _window = MutableStateFlow<RoadWindow?>(null)
    val window = _window.asStateFlow()

    /**
     * Set only when scanAround returns null; 0 means no waiting.
     */
    @Volatile private var lastFailMs: Long = 0L
    @Volatile private var fetching = false

    /**
     * Đảm bảo có vùng quanh [pos]: tải mới khi xe đi ra khỏi ~45% bán kính window.
     */
    suspend fun ensureCovering(pos: GeoPoint) {
        if (fetching) return
        val cur = _window.value
        // With a 1500 m radius the threshold is 675 m, so no refetch happens while the vehicle
        // stays within 675 m of the last centre.
        if (cur != null && cur.center.distanceToMeters(pos) < cur.radiusM * 0.45) return
        // After a failure at time T, every call before T + 15000 ms returns early.
        if (System.currentTimeMillis() - lastFailMs < RETRY_AFTER_FAIL_MS) return
        fetching = true
        try {
            val scan = OverpassScanner.scanAround(pos, WINDOW_RADIUS_M)
            if (scan != null) {
                _window.value = RoadWindow(pos, WINDOW_RADIUS_M, scan.pois, scan.speedSegments)
            } else {
                lastFailMs = System.currentTimeMillis()
            }
        } finally {
            // Runs even if scanAround throws, so later calls are not blocked; the exception still
            // reaches the caller and does not set lastFailMs.
            fetching = false
        }
    }

    /** Xóa vùng động và cho phép tải lại ngay. */
    fun reset() {
        _window.value = null
        // Clearing the failure time removes the 15 s wait, so the next ensureCovering call fetches
        // at once.
        lastFailMs = 0L
    }

    /**
     * POI = route (nếu có) + dynamic + OFFLINE cục bộ quanh xe, đã loại trùng.
     */
    fun mergedPois(route: ActiveRoute?): List<OsmPoi> {
        val routePois = route?.pois.orEmpty()
        val dyn = _window.value?.pois.orEmpty()
        // Offline cameras are looked up around the current vehicle point, not around the route.
        val offline = OfflineVietnamData.camerasAround(NavigationStateHolder.vehiclePoint.value)
        if (routePois.isEmpty() && dyn.isEmpty() && offline.isEmpty()) return emptyList()
        // Route POIs come first, then dynamic ones, then offline ones, and dedupePois gets this
        // order.
        return OverpassScanner.dedupePois(routePois + dyn + offline)
    }

    /** Đoạn giới hạn tốc độ = route + dynamic. */
    fun mergedSegments(route: ActiveRoute?): List<RoadSpeedSegment> {
        val routeSeg = route?.speedSegments.orEmpty()
        val dynSeg = _window.value?.segments.orEmpty()
        // When one source is empty the other list is returned as is; segments are never
        // deduplicated here.
        return when {
            routeSeg.isEmpty() -> dynSeg
            dynSeg.isEmpty() -> routeSeg
            else -> routeSeg + dynSeg
        }
    }

    /**
     * Giới hạn tốc độ HIỆN TẠI theo vị trí + hướng đi (nearest segment đủ gần, hướng lệch
     * nhiều thì bị cộng phạt khoảng cách).
     */
    fun speedLimitAt(pos: GeoPoint, bearing: Float?, route: ActiveRoute?): Int {
        // Offline luôn thắng.
        val offline = OfflineVietnamData.speedLimitAt(pos, bearing)
        // A value of 0 means the offline data has no limit, and the search falls through to the
        // merged segments.
        if (offline > 0) return offline
        var best = 0
        var bestDist = Double.MAX_VALUE
        for (s in mergedSegments(route)) {
            if (s.maxSpeedKmh <= 0) continue
            // Walks each pair of neighbouring points; a segment with fewer than two points gives
            // an empty range.
            for (i in 0 until s.points.size - 1) {
                val (distP2S, segBearing) =
                    distanceToSegment(pos, s.points[i], s.points[i + 1])
                if (distP2S > 30.0) continue
                var d = distP2S
                // Opposite directions count as aligned. Example: a piece 10 m away that crosses at
                // 90° scores 35, so an aligned piece 20 m away wins.
                if (bearing != null && angleDiff180(bearing, segBearing) > 45f) d += 25.0
                if (d < bestDist) {
                    bestDist = d; best = s.maxSpeedKmh
                }
            }
        }
        // Aligned pieces are at most 30 m, so only a penalised piece can exceed 35. A penalised
        // piece at 8 m (33) is accepted, and one at 12 m (37) gives 0.
        return if (bestDist <= 35.0) best else 0
    }

    /** khoảng cách (m, xấp xỉ phẳng cục bộ) từ P tới đoạn a→b + bearing của đoạn a→b */
    private fun distanceToSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Pair<Double, Float> {
        // Equirectangular approximation with p at the origin, so a and b become local metre
        // offsets.
        val mPerLat = 110_540.0
        val mPerLon = 111_320.0 * cos(Math.toRadians(p.lat))
        val ax = (a.lon - p.lon) * mPerLon; val ay = (a.lat - p.lat) * mPerLat
        val bx = (b.lon - p.lon) * mPerLon; val by = (b.lat - p.lat) * mPerLat
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // t is where the origin projects onto the line a→b; a zero-length piece uses a.
        val t = if (len2 == 0.0) 0.0 else ((-ax) * dx + (-ay) * dy) / len2
        val tc = t.coerceIn(0.0, 1.0)
        val px = ax + tc * dx; val py = ay + tc * dy
        // atan2(dx, dy) measures clockwise from north (y) toward east (x), normalised to 0..360.
        val segBearing = (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360
        return Math.hypot(px, py) to segBearing.toFloat()
    }

    /** độ lệch giữa hai hướng, không phân biệt chiều (0..90) */
    private fun angleDiff180(a: Float, b: Float): Float {
        // Example: 350 and 10 give 340 % 180 = 160, which folds to 20; 0 and 180 give 0.
        val d = abs(a - b) % 180f
        return if (d > 90f) 180f - d else d
    }
}
