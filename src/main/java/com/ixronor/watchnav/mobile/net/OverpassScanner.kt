/*
 * Fetches traffic signals, speed, red-light and surveillance cameras, and road ways from Overpass,
 * either around one point or along a route corridor. For a route, the geometry is sampled every
 * 250 m up to maxMeters and the samples are cut into overlapping batches. Each batch goes through
 * buildQuery and runQuery, with at most two running at once under the shared semaphore, and the
 * results are merged and deduplicated. runQuery returns the first endpoint response it gets
 * through. parse turns tagged nodes into POIs via classifyNode and ways into speed segments via
 * parseMaxSpeed. The client and the semaphore are shared by every caller of the object.
 */
package com.ixronor.watchnav.mobile.net

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.mobile.model.RoadSpeedSegment
import com.ixronor.watchnav.shared.HazardType
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Client Overpass dùng chung: scan quanh 1 điểm hoặc lấy metadata theo tuyến.
 *
 * - Sample theo METRE (đều mỗi ~250 m), tối đa [maxMeters] mới dừng, batch song
 *   song (Semaphore 2) → 1 query Overpass / ~3 km.
 */
object OverpassScanner {

    /**
     * Tried in list order. A later endpoint is used only when an earlier one throws, answers with
     * a non-success status or has no body.
     */
    private val ENDPOINTS = listOf(
        "https://overpass-api.de/api/interpreter",
        "https://lz4.overpass-api.de/api/interpreter"
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Giới hạn 2 query song song lên Overpass. */
    private val gate = Semaphore(2)

    /**
     * Holds the result of one query or of a merged route scan. The pois are already passed through
     * dedupePois.
     */
    data class OsmRouteMetadata(
        val pois: List<OsmPoi>,
        val speedSegments: List<RoadSpeedSegment>
    )

    /** Quét quanh 1 toạ độ. */
    suspend fun scanAround(center: GeoPoint, radiusM: Int = 1500): OsmRouteMetadata? =
        withContext(Dispatchers.IO) {
            // A single radius is used for signals, cameras and ways alike.
            val query = buildQuery(listOf(center), signalsR = radiusM, camerasR = radiusM, waysR = radiusM)
            runQuery(query)
        }

    /**
     * Quét metadata theo hành lang tuyến, [maxMeters] tính từ đầu tuyến.
     * Sample theo metre → 1 query bao phủ 1 đoạn (≤ ~12 điểm ≈ 3 km), các đoạn tiếp
     * quét song song tối đa 2.
     */
    suspend fun scanAlongRoute(
        geometry: List<GeoPoint>,
        maxMeters: Double = 15_000.0
    ): OsmRouteMetadata? = withContext(Dispatchers.IO) {
        // When geometry is not empty the result always starts with its first point, so it is empty
        // only for an empty route.
        val sampled = sampleByDistance(geometry, stepMeters = 250.0, maxMeters = maxMeters)
        if (sampled.isEmpty()) return@withContext null

        // Step 11 with size 12 makes neighbouring batches share one sample, so the corridor has no
        // gap. For example, 25 samples give batches 0–11, 11–22 and 22–24.
        val batches = sampled.windowed(size = 12, step = 11, partialWindows = true)
        // All batches start together, but the gate lets only two run runQuery at a time. A batch
        // that yields null is dropped, and the scan returns null only when every batch failed.
        val batchResults = coroutineScope {
            batches.map { batch ->
                async {
                    gate.withPermit {
                        // These radii are much narrower than scanAround's default, so only objects
                        // close to the route line are returned.
                        runQuery(buildQuery(batch, signalsR = 60, camerasR = 120, waysR = 70))
                    }
                }
            }.awaitAll().filterNotNull()
        }
        if (batchResults.isEmpty()) return@withContext null

        // Deduplicated again because overlapping batches can return the same node, and parse
        // deduplicates only within one response.
        val mergedPois = dedupePois(batchResults.flatMap { it.pois })
        // Identical segments from two batches collapse into one. The key is the first point, the
        // point count and the speed.
        val mergedSegments = batchResults
            .flatMap { it.speedSegments }
            .distinctBy { seg -> "${seg.points.first().lat},${seg.points.first().lon},${seg.points.size},${seg.maxSpeedKmh}" }

        OsmRouteMetadata(mergedPois, mergedSegments)
    }

    // ── Query builder ──────────────────────────────────────────────────────────

    /** Ưu tiên khi dedupe: camera đỏ / camera chung luôn thắng. */
    private fun dedupeRank(type: HazardType): Int = when (type) {
        // A lower rank sorts first in dedupePois, so it is kept ahead of anything near it.
        HazardType.RED_LIGHT_CAMERA -> 0
        HazardType.SPEED_CAMERA -> 1
        else -> 2
    }

    /**
     * Gộp điểm gần nhau / xung đột.
     */
    fun dedupePois(raw: List<OsmPoi>): List<OsmPoi> {
        // Greedy pass. POIs are sorted by rank, and sortedBy is stable, so input order holds
        // within a rank. Each POI is kept unless it lies too close to one already kept. Example: a
        // red-light camera and a traffic light 20 m apart leave only the camera (20 < 32). Two
        // speed cameras 20 m apart are both kept (20 ≥ 15).
        val kept = mutableListOf<OsmPoi>()
        for (poi in raw.sortedBy { dedupeRank(it.type) }) {
            val clash = kept.any { other ->
                val d = other.point.distanceToMeters(poi.point)
                // The tighter 15 m threshold applies only when both points are cameras. Any pair
                // involving a non-camera uses 32 m.
                val strictCam = dedupeRank(other.type) < 2 && dedupeRank(poi.type) < 2
                if (strictCam) d < 15.0 else d < 32.0
            }
            if (!clash) kept.add(poi)
        }
        return kept
    }

    private fun buildQuery(
        points: List<GeoPoint>,
        signalsR: Int,
        camerasR: Int,
        waysR: Int
    ): String {
        // Locale.US forces a dot decimal separator, which the query text needs. All points go into
        // every around filter as one comma-separated sequence.
        val around = points.joinToString(",") { "%.5f,%.5f".format(Locale.US, it.lat, it.lon) }
        // The union returns nodes and ways. "out body geom" includes tags and inline way geometry,
        // which parse reads from "geometry".
        return """
            [out:json][timeout:20];
            (
              node["highway"="traffic_signals"](around:$signalsR,$around);
              node["highway"="speed_camera"](around:$camerasR,$around);
              node["enforcement"](around:$camerasR,$around);
              node["man_made"="surveillance"]["surveillance:zone"="traffic"](around:$camerasR,$around);
              way["highway"~"^(motorway|trunk|primary|secondary|tertiary|residential|unclassified)$"](around:$waysR,$around);
            );
            out body geom;
        """.trimIndent()
    }

    // ── Network + parsing ────────────────────────────────────────────────────

    private fun runQuery(query: String): OsmRouteMetadata? {
        for (endpoint in ENDPOINTS) {
            runCatching {
                val request = Request.Builder()
                    .url(endpoint)
                    .header("User-Agent", "DongHoWatchNav/4.0")
                    .post(FormBody.Builder().add("data", query).build())
                    .build()
                // use closes the response on every path out of the block.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val body = response.body?.string() ?: return@runCatching null
                    // A non-local return. The parse result leaves runQuery directly, even when it
                    // is null, so the next endpoint is not tried. If parse throws, runCatching
                    // catches it and the loop moves on.
                    return parse(body)
                }
            }
        }
        return null
    }

    private fun parse(body: String): OsmRouteMetadata? {
        val root = JSONObject(body)
        val elements = root.optJSONArray("elements") ?: return null
        val pois = mutableListOf<OsmPoi>()
        val speedSegments = mutableListOf<RoadSpeedSegment>()
        val seen = mutableSetOf<String>()

        for (index in 0 until elements.length()) {
            val element = elements.getJSONObject(index)
            // Keyed by type and id, so an element repeated within one response is handled once.
            val id = "${element.optString("type")}:${element.optLong("id")}"
            if (!seen.add(id)) continue
            val tags = element.optJSONObject("tags") ?: continue

            when (element.optString("type")) {
                "node" -> {
                    // NaN defaults mark missing coordinates so those nodes are skipped.
                    val lat = element.optDouble("lat", Double.NaN)
                    val lon = element.optDouble("lon", Double.NaN)
                    if (lat.isNaN() || lon.isNaN()) continue
                    val poi = classifyNode(tags, GeoPoint(lat, lon)) ?: continue
                    pois.add(poi)
                }
                "way" -> {
                    val highway = tags.optString("highway")
                    // The first non-blank tag wins, checked in this order: maxspeed, maxspeed:car,
                    // maxspeed:forward, maxspeed:backward.
                    val rawSpeed = tags.optString("maxspeed")
                        .ifBlank { tags.optString("maxspeed:car") }
                        .ifBlank { tags.optString("maxspeed:forward") }
                        .ifBlank { tags.optString("maxspeed:backward") }
                    val speed = parseMaxSpeed(rawSpeed)
                    val geometry = element.optJSONArray("geometry") ?: continue
                    val points = buildList(geometry.length()) {
                        for (i in 0 until geometry.length()) {
                            val p = geometry.getJSONObject(i)
                            // getDouble throws on a missing coordinate, which aborts the whole
                            // parse of this response.
                            add(GeoPoint(p.getDouble("lat"), p.getDouble("lon")))
                        }
                    }
                    if (points.size < 2) continue
                    // A way with neither a highway tag nor a parsable speed is skipped. A road
                    // without a speed is kept with maxSpeedKmh 0.
                    if (speed == null && highway.isBlank()) continue
                    speedSegments.add(
                        RoadSpeedSegment(
                            points = points,
                            maxSpeedKmh = speed ?: 0
                        )
                    )
                }
            }
        }

        return OsmRouteMetadata(
            pois = dedupePois(pois),
            speedSegments = speedSegments
        )
    }

    /** Phân loại 1 node camera/đèn. */
    private fun classifyNode(tags: JSONObject, pt: GeoPoint): OsmPoi? {
        // optString gives an empty string for absent tags, so the checks below simply fail for
        // them.
        val highway = tags.optString("highway")
        val enforcement = tags.optString("enforcement")
        val manMade = tags.optString("man_made")
        val zone = tags.optString("surveillance:zone")
        val maxSpeed = parseMaxSpeed(tags.optString("maxspeed"))

        // Branch order decides ties. A node tagged both highway=traffic_signals and
        // enforcement=traffic_signals becomes a red-light camera. Any other non-blank enforcement
        // falls through to a generic camera. Traffic lights never carry a speed.
        return when {
            enforcement.contains("traffic_signals") || enforcement.contains("red_light") ->
                OsmPoi(HazardType.RED_LIGHT_CAMERA, pt, maxSpeed, "Cam đèn đỏ")

            highway == "speed_camera" || enforcement.contains("maxspeed") || enforcement.contains("average_speed") ->
                OsmPoi(
                    HazardType.SPEED_CAMERA, pt, maxSpeed,
                    if (maxSpeed != null) "Cam tốc độ $maxSpeed" else "Cam tốc độ"
                )

            manMade == "surveillance" && zone == "traffic" ->
                OsmPoi(HazardType.SPEED_CAMERA, pt, maxSpeed, "Camera giao thông")

            highway == "traffic_signals" ->
                OsmPoi(HazardType.TRAFFIC_LIGHT, pt, null, "Đèn giao thông")

            enforcement.isNotBlank() ->
                OsmPoi(HazardType.SPEED_CAMERA, pt, maxSpeed, "Camera giám sát")

            else -> null
        }
    }

    private fun parseMaxSpeed(raw: String?): Int? {
        if (raw.isNullOrBlank()) return null
        // Only the first of several ';'-separated values is read. For example, "30 mph" gives 48
        // (30 × 1.609344 ≈ 48.28), "60;80" gives 60, and "200" or non-numeric text gives null.
        val first = raw.substringBefore(';').trim()
        val match = Regex("^\\s*(\\d{1,3})\\s*(mph|km/h|kmh)?\\s*$", RegexOption.IGNORE_CASE)
            .find(first) ?: return null
        val value = match.groupValues[1].toDouble()
        val asKmh = if (match.groupValues[2].equals("mph", true)) value * 1.609344 else value
        return asKmh.roundToInt().takeIf { it in 5..130 }
    }

    /**
     * Lấy mẫu theo QUÃNG ĐƯỜNG: mỗi [stepMeters] một điểm, dừng khi đã đi [maxMeters].
     */
    internal fun sampleByDistance(
        geometry: List<GeoPoint>,
        stepMeters: Double,
        maxMeters: Double
    ): List<GeoPoint> {
        // carry resets to zero instead of subtracting the step, and samples fall only on vertices.
        // So spacing is at least stepMeters: vertices 100 m apart give samples every 300 m. The
        // vertex where traveled crosses maxMeters may still be sampled before the loop stops.
        if (geometry.isEmpty()) return emptyList()
        val sampled = mutableListOf(geometry.first())
        var carry = 0.0
        var traveled = 0.0
        for (index in 1 until geometry.size) {
            val segment = geometry[index - 1].distanceToMeters(geometry[index])
            carry += segment
            traveled += segment
            if (carry >= stepMeters) {
                sampled.add(geometry[index])
                carry = 0.0
            }
            if (traveled >= maxMeters) break
        }
        // traveled < maxMeters means the loop reached the route's end without stopping early, so
        // the final vertex is added to cover the destination.
        if (sampled.last() != geometry.last() && traveled < maxMeters) {
            sampled.add(geometry.last())
        }
        return sampled
    }
}
