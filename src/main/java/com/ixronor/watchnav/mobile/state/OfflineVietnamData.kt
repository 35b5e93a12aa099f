/*
 * Loads offline Vietnamese traffic-camera points and road-segment speed limits from bundled
 * assets, then answers nearby-camera and speed-limit queries from grid indexes. ensureLoadedAsync
 * must run first; it builds both indexes once on a background thread and publishes them through
 * volatile fields. Until a loader finishes, or if it fails, camerasAround returns an empty list
 * and speedLimitAt returns 0. Both indexes key their cells with packCell, which puts the longitude
 * cell index in the high half and the latitude cell index in the low half.
 */
package com.ixronor.watchnav.mobile.state

import android.content.Context
import android.util.JsonReader
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.shared.HazardType
import java.io.InputStreamReader
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object OfflineVietnamData {

    private const val SEG_CELL_E5 = 500 // 500 (~0.005 deg) per cell
    // Camera grid cell size in degrees; lookups cover the surrounding 3x3 cells.
    private const val CAM_CELL_DEG = 0.02

    /**
     * Stays null until the segment loader has fully built its index, so readers never see a partly
     * filled structure.
     */
    @Volatile private var segIndex: SegIndex? = null

    /**
     * Segment s owns the delta-encoded coordinate bytes from coordBase + offsets[s] up to
     * coordBase + offsets[s + 1]; fwd[s] and rev[s] are its unsigned directional limits, and grid
     * maps a packed cell to the ids of segments whose bounding box touches it.
     */
    @Suppress("ArrayInDataClass")
    private class SegIndex(
        val blob: ByteArray,
        val coordBase: Int,
        val offsets: IntArray,
        val fwd: ByteArray,
        val rev: ByteArray,
        val grid: HashMap<Int, IntArray>
    )

    @Volatile private var camGrid: HashMap<Int, MutableList<OsmPoi>>? = null

    /**
     * Guards against starting a second loader; the check is repeated inside the lock so concurrent
     * callers start only one thread.
     */
    @Volatile private var started = false

    fun ensureLoadedAsync(context: Context) {
        if (started) return
        synchronized(this) {
            if (started) return
            started = true
        }
        val app = context.applicationContext
        val t = Thread {
            // Each load runs in its own runCatching, so a missing or malformed asset leaves only
            // that index null while the other still loads.
            runCatching { camGrid = loadCameras(app) }
            runCatching { segIndex = loadWazeSegments(app) }
        }
        // As a daemon thread, the loader does not keep the process alive.
        t.isDaemon = true
        t.start()
    }

    fun camerasAround(pos: GeoPoint): List<OsmPoi> {
        val grid = camGrid ?: return emptyList()
        // Cells are 0.02 degrees wide; for example, longitude 105.85 gives floor(5292.5) = 5292.
        val cx = Math.floor(pos.lon / CAM_CELL_DEG).toInt()
        val cy = Math.floor(pos.lat / CAM_CELL_DEG).toInt()
        val out = ArrayList<OsmPoi>(32)
        // The 3x3 block spans at least one full cell (about 2.2 km) on every side, which covers
        // the 1600 m radius used below.
        for (dx in -1..1) {
            for (dy in -1..1) {
                val list = grid[packCell(cx + dx, cy + dy)] ?: continue
                for (p in list) {
                    val d = p.point.distanceToMeters(pos)
                    if (d <= 1600.0) out.add(p)
                }
            }
        }
        return out
    }

    /**
     * Looks up the directional speed limit of the nearest Waze road segment, or 0 if none is close enough.
     * If heading is unknown, the larger of the segment's two directional limits is used.
     */
    fun speedLimitAt(pos: GeoPoint, bearingDeg: Float?): Int {
        val seg = segIndex ?: return 0
        // Coordinates are scaled to 1e-5 degree units and split into 500-unit cells; for example,
        // longitude 105.85 gives 10585000 / 500 = cell 21170.
        val cx = floorDiv((pos.lon * 100000.0).toInt(), SEG_CELL_E5)
        val cy = floorDiv((pos.lat * 100000.0).toInt(), SEG_CELL_E5)
        val cosLat = cos(Math.toRadians(pos.lat))

        var bestDist = Double.MAX_VALUE
        var bestLimit = 0
        // Scratch buffer for decodeSeg, holding lat and lon pairs at even and odd indices;
        // decoding stops after 512 points.
        val pts = IntArray(1024) // up to 512 points
        val seen = HashSet<Int>(32)

        for (dx in -1..1) {
            for (dy in -1..1) {
                val ids = seg.grid[packCell(cx + dx, cy + dy)] ?: continue
                for (s in ids) {
                    // One segment can be listed in several neighbouring cells, so the seen set
                    // keeps it from being measured twice.
                    if (!seen.add(s)) continue
                    val fwd = seg.fwd[s].toInt() and 0xFF
                    val rev = seg.rev[s].toInt() and 0xFF
                    if (fwd == 0 && rev == 0) continue
                    val n = decodeSeg(seg, s, pts)
                    if (n < 2) continue
                    for (i in 0 until n - 1) {
                        val aLat = pts[i * 2] / 1e5
                        val aLon = pts[i * 2 + 1] / 1e5
                        val bLat = pts[(i + 1) * 2] / 1e5
                        val bLon = pts[(i + 1) * 2 + 1] / 1e5
                        val (d, segBearing) = distanceToSegment(
                            pos.lat, pos.lon, cosLat,
                            aLat, aLon, bLat, bLon
                        )
                        // Each polyline piece is tested on its own; only pieces within 30 m can
                        // win.
                        if (d > 30.0) continue
                        val limit = pickDirectionLimit(fwd, rev, segBearing, bearingDeg)
                        if (limit > 0) {
                            // For example, a piece 8 m away whose axis is 60 degrees off the
                            // heading scores 33 and can still be accepted, but at 12 m it scores
                            // 37 and fails the final 35 m cut.
                            var score = d
                            if (bearingDeg != null) {
                                val diff = angleDiff180(bearingDeg, segBearing)
                                if (diff > 45f) score += 25.0 // only as tie-breaker, not hard reject
                            }
                            if (score < bestDist) {
                                bestDist = score
                                bestLimit = limit
                            }
                        }
                    }
                }
            }
        }
        return if (bestDist <= 35.0) bestLimit else 0
    }

    /**
     * When the heading is within 90 degrees of the a-to-b bearing, the forward limit is used and
     * the reverse limit is the fallback; otherwise the reverse limit is used. For example, a car
     * heading 10 degrees on a segment bearing 350 degrees has a difference of 20, so fwd is
     * chosen.
     */
    private fun pickDirectionLimit(fwd: Int, rev: Int, segBearing: Float, carBearing: Float?): Int {
        if (carBearing == null) return maxOf(fwd, rev)
        val directDiff = angleDiff360(carBearing, segBearing)
        return if (directDiff <= 90f) {
            if (fwd > 0) fwd else rev
        } else {
            if (rev > 0) rev else fwd
        }
    }

    // ---------- cameras ----------

    private fun loadCameras(context: Context): HashMap<Int, MutableList<OsmPoi>> {
        val out = HashMap<Int, MutableList<OsmPoi>>(2048)
        // Streams the JSON with JsonReader, so only the cameras array is parsed into objects and
        // other top-level keys are skipped.
        context.assets.open("offline_map/vietnam_cameras.json").use { input ->
            JsonReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { r ->
                r.beginObject()
                while (r.hasNext()) {
                    val name = r.nextName()
                    if (name == "cameras") {
                        r.beginArray()
                        while (r.hasNext()) {
                            val poi = parseCameraItem(r) ?: continue
                            val key = packCell(
                                Math.floor(poi.point.lon / CAM_CELL_DEG).toInt(),
                                Math.floor(poi.point.lat / CAM_CELL_DEG).toInt()
                            )
                            out.getOrPut(key) { ArrayList(4) }.add(poi)
                        }
                        r.endArray()
                    } else {
                        r.skipValue()
                    }
                }
                r.endObject()
            }
        }
        return HashMap(out)
    }

    /**
     * Reads one camera object; it returns null if lat or lng is missing or the type matches no
     * camera kind, and loadCameras then drops the item.
     */
    private fun parseCameraItem(r: JsonReader): OsmPoi? {
        var lat = Double.NaN
        var lng = Double.NaN
        var typeRaw = ""
        var focus = ""
        var name = ""
        var speedLimit: Int? = null
        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "lat" -> lat = r.nextDouble()
                "lng" -> lng = r.nextDouble()
                "type" -> typeRaw = r.nextString()
                "focus" -> focus = r.nextString()
                "name" -> name = r.nextString()
                "speed_limit" -> speedLimit = r.nextInt()
                else -> r.skipValue()
            }
        }
        r.endObject()
        if (lat.isNaN() || lng.isNaN()) return null
        val type = when {
            // Red-light tests run first, so a type such as "red_light_speed" becomes a red-light
            // camera.
            focus == "red_light" || typeRaw.contains("red_light") -> HazardType.RED_LIGHT_CAMERA
            focus == "speed" || typeRaw.contains("speed") ||
                focus == "violations" || typeRaw.contains("camera") -> HazardType.SPEED_CAMERA
            else -> return null
        }
        // A blank or absent name gets a fixed default label chosen by camera type.
        val safeName = name.ifBlank {
            if (type == HazardType.RED_LIGHT_CAMERA) "Cam đèn đỏ" else "Cam phạt nguội"
        }
        return OsmPoi(type, GeoPoint(lat, lng), speedLimit, safeName)
    }

    // ---------- Waze segments ----------

    private fun loadWazeSegments(context: Context): SegIndex? {
        // The whole asset is read into memory; it stays referenced from SegIndex and is decoded on
        // demand.
        val blob = context.assets.open("offline_map/waze_segments.bin").use { it.readBytes() }
        if (blob.size < 40) return null
        if (!blob[0].toInt().let { it == 0x57 && blob[1].toInt() == 0x5A && blob[2].toInt() == 0x53 && blob[3].toInt() == 0x47 }) {
            return null
        }
        val bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // Header fields are little-endian ints: version at byte 4, the metadata offset at 12 and
        // the segment count at 16. The header is 40 bytes in version 3 and 36 in version 2.
        val version = bb.getInt(4)
        if (version != 2 && version != 3) return null
        val metaOffset = bb.getInt(12)
        val numSegments = bb.getInt(16)
        val offsetCount = numSegments + 1
        val headerSize = if (version >= 3) 40 else 36
        val offsets = IntArray(offsetCount)
        (bb as Buffer).position(headerSize)
        // asIntBuffer starts at the current position and keeps little-endian order, so it reads
        // numSegments + 1 offsets right after the header.
        bb.asIntBuffer().get(offsets)
        val offsetsBytes = offsetCount * 4
        val coordBlobStart = headerSize + offsetsBytes
        // The metadata offset is relative to the start of the coordinate data; it holds all
        // forward limit bytes followed by all reverse limit bytes.
        val metaStart = coordBlobStart + metaOffset
        val fwd = ByteArray(numSegments)
        val rev = ByteArray(numSegments)
        var p = metaStart
        System.arraycopy(blob, p, fwd, 0, numSegments)
        p += numSegments
        System.arraycopy(blob, p, rev, 0, numSegments)

        val tmp = IntArray(1024) // up to 512 points
        val grid = HashMap<Int, MutableList<Int>>(16384)
        // Temporary index with an empty grid, used only so decodeSeg can read coordinates while
        // the real grid is built.
        val idx = SegIndex(
            blob = blob,
            coordBase = coordBlobStart,
            offsets = offsets,
            fwd = fwd,
            rev = rev,
            grid = HashMap()
        )
        for (s in 0 until numSegments) {
            val f = fwd[s].toInt() and 0xFF
            val r = rev[s].toInt() and 0xFF
            // Segments with no limit in either direction are never indexed, so lookups cannot find
            // them.
            if (f == 0 && r == 0) continue
            val n = decodeSeg(idx, s, tmp)
            if (n < 2) continue
            var minX = Int.MAX_VALUE
            var maxX = Int.MIN_VALUE
            var minY = Int.MAX_VALUE
            var maxY = Int.MIN_VALUE
            for (i in 0 until n) {
                val x = tmp[i * 2]
                val y = tmp[i * 2 + 1]
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
            // Each segment goes into every cell its bounding box touches; for example, latitudes
            // 2103000 to 2103600 span cells 4206 and 4207.
            val minCellX = floorDiv(minX, SEG_CELL_E5)
            val maxCellX = floorDiv(maxX, SEG_CELL_E5)
            val minCellY = floorDiv(minY, SEG_CELL_E5)
            val maxCellY = floorDiv(maxY, SEG_CELL_E5)
            for (cy in minCellY..maxCellY) {
                for (cx in minCellX..maxCellX) {
                    // x holds latitude and y longitude; cells are keyed (lon, lat)
                    grid.getOrPut(packCell(cy, cx)) { ArrayList(4) }.add(s)
                }
            }
        }

        // The final index stores the grid lists as IntArray values.
        return SegIndex(
            blob = blob,
            coordBase = coordBlobStart,
            offsets = offsets,
            fwd = fwd,
            rev = rev,
            grid = HashMap<Int, IntArray>(grid.size).also { out ->
                for ((k, v) in grid) out[k] = v.toIntArray()
            }
        )
    }

    /**
     * Decodes segment s into lat and lon pairs in 1e-5 degree units and returns the point count,
     * which is capped at outPts.size / 2.
     */
    private fun decodeSeg(idx: SegIndex, s: Int, outPts: IntArray): Int {
        val off = idx.coordBase + idx.offsets[s]
        val end = idx.coordBase + idx.offsets[s + 1]
        var p = off
        val blob = idx.blob
        var px = 0
        var py = 0
        var n = 0
        val maxPts = outPts.size / 2
        while (p < end && n < maxPts) {
            var shift = 0
            var raw = 0
            // Reads a little-endian base-128 varint, with 7 bits per byte and the high bit meaning
            // that more bytes follow.
            while (p < end) {
                val b = blob[p++].toInt() and 0xFF
                raw = raw or ((b and 0x7F) shl shift)
                if (b < 0x80) break
                shift += 7
            }
            // Zigzag decoding maps the unsigned value back to a signed one: raw 3 gives -2, and
            // raw 4 gives 2.
            val dx = (raw ushr 1) xor -(raw and 1)
            shift = 0
            raw = 0
            while (p < end) {
                val b = blob[p++].toInt() and 0xFF
                raw = raw or ((b and 0x7F) shl shift)
                if (b < 0x80) break
                shift += 7
            }
            val dy = (raw ushr 1) xor -(raw and 1)
            // The first pair is absolute, and each later pair is a delta from the previous point.
            val vx = if (n == 0) dx else (px + dx)
            val vy = if (n == 0) dy else (py + dy)
            px = vx
            py = vy
            outPts[n * 2] = px
            outPts[n * 2 + 1] = py
            n++
        }
        return n
    }

    /**
     * Projects onto a flat plane with P at the origin, using about 110540 m per degree of latitude
     * and 111320 * cos(lat) m per degree of longitude. Returns the distance from P to the nearest
     * point of segment a-b and the a-to-b bearing.
     */
    private fun distanceToSegment(
        pLat: Double,
        pLon: Double,
        cosLat: Double,
        aLat: Double,
        aLon: Double,
        bLat: Double,
        bLon: Double
    ): Pair<Double, Float> {
        val degToM = 111_320.0
        val degToMLon = degToM * cosLat
        val ax = (aLon - pLon) * degToMLon
        val ay = (aLat - pLat) * 110_540.0
        val bx = (bLon - pLon) * degToMLon
        val by = (bLat - pLat) * 110_540.0
        val dx = bx - ax
        val dy = by - ay
        val den = dx * dx + dy * dy
        // t is the projection of P onto the line, clamped to [0, 1] so the nearest point stays
        // within the segment; a zero-length segment uses endpoint a.
        val t = if (den == 0.0) 0.0 else max(0.0, min(1.0, (-ax * dx + -ay * dy) / den))
        val px = ax + t * dx
        val py = ay + t * dy
        val distance = hypot(px, py)
        // atan2(east, north) gives a compass bearing measured clockwise from north; for example, a
        // segment running due east has bearing 90.
        val segBearing = ((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0).toFloat()
        return distance to segBearing
    }

    /**
     * Gives the difference between two lines regardless of direction, from 0 to 90; for example,
     * 10 and 350 give 340 % 180 = 160, which becomes 20.
     */
    private fun angleDiff180(a: Float, b: Float): Float {
        val d = abs(a - b) % 180f
        return if (d > 90f) 180f - d else d
    }

    /**
     * Gives the directed angle difference from 0 to 180; for example, 10 and 350 give 20.
     */
    private fun angleDiff360(a: Float, b: Float): Float {
        val d = abs(a - b) % 360f
        return if (d > 180f) 360f - d else d
    }

    /**
     * Rounds toward negative infinity, unlike Kotlin's truncating division; for example, -7 / 500
     * truncates to 0, but the signs differ and the division is inexact, so the result is -1.
     */
    private fun floorDiv(x: Int, y: Int): Int {
        val r = x / y
        return if ((x xor y) < 0 && (r * y != x)) r - 1 else r
    }

    /**
     * Keeps the low 16 bits of each cell index, so negative indices are stored in two's complement
     * within their half of the key.
     */
    private fun packCell(cx: Int, cy: Int): Int {
        return (cx and 0xffff shl 16) or (cy and 0xffff)
    }
}
