/*
 * Stand-in for the web servers the app calls, which can't be reached here: OSRM (route), Photon and
 * Nominatim (search), Overpass (interpreter), the OSM and Esri tile servers and the update server.
 * One HTTPS server on 127.0.0.1:443 answers all of them by the request's Host header, from the
 * request itself and the small data sets in stubs/data. The JVM maps those host names to 127.0.0.1
 * with -Djdk.net.hosts.file=stubs/hosts and trusts stubs/tls/trust.p12, so the app's URLs stay.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.Normalizer
import java.util.Locale
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object WebStandIn {
    /** stubs/ in the checkout; the test JVM and the launcher run from the project folder. */
    val dir = File(System.getProperty("stubs.dir", "stubs")).absoluteFile

    /** Where version.json and the package are served from; tests may point it elsewhere. */
    var updatesDir: File
        get() = File(System.getProperty("stubs.updatesDir") ?: File(dir, "data/updates").path)
        set(value) { System.setProperty("stubs.updatesDir", value.path) }

    @Synchronized
    fun start() {
        if (System.getProperty("stubs.webStarted") != null) return
        val server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16)
        } catch (e: BindException) {
            System.setProperty("stubs.webStarted", "elsewhere"); return
        }
        val ks = KeyStore.getInstance("PKCS12")
        File(dir, "tls/server.p12").inputStream().use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, "text/plain", it.toString().toByteArray()) } }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r, "web-stand-in").apply { isDaemon = true } }
        server.start()
        System.setProperty("stubs.webStarted", "here")
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.rawPath
        val query = params(ex.requestURI.rawQuery)
        when (host) {
            "router.project-osrm.org" -> json(ex, route(path.substringAfterLast('/')))
            "photon.komoot.io" -> json(ex, photon(query["q"].orEmpty(), query["limit"]?.toIntOrNull() ?: 5))
            "nominatim.openstreetmap.org" -> json(ex, nominatim(query["q"].orEmpty(), query["limit"]?.toIntOrNull() ?: 5))
            "overpass-api.de", "lz4.overpass-api.de" -> {
                val form = params(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                json(ex, overpass(form["data"].orEmpty()))
            }
            "tile.openstreetmap.org" -> reply(ex, 200, "image/png", tile(Color(0xE8, 0xE4, 0xDA)))
            "server.arcgisonline.com" -> reply(ex, 200, "image/jpeg", tile(Color(0x3B, 0x5B, 0x3A), "jpg"))
            "updates.example" -> {
                val file = File(updatesDir, path.substringAfterLast('/'))
                if (file.isFile) reply(ex, 200, "application/octet-stream", file.readBytes())
                else reply(ex, 404, "text/plain", "not found".toByteArray())
            }
            else -> reply(ex, 404, "text/plain", "unknown host $host".toByteArray())
        }
    }

    // ── OSRM: an L-shaped drive, first along the origin's latitude, then along the destination's
    // longitude, at 30 km/h. Identical points or points over 300 km apart have no route. ──
    private fun route(coords: String): String {
        val pts = coords.split(';').map { p -> p.split(',').let { it[1].toDouble() to it[0].toDouble() } }
        // Only the first two coordinates are used; OSRM routes through every waypoint given, so a
        // request with more stops gets no leg for the later ones here.
        val (o, d) = pts[0] to pts[1]
        val corner = o.first to d.second
        val total = dist(o, corner) + dist(corner, d)
        if (total < 1.0 || total > 300_000.0) return """{"code":"NoRoute","message":"No route found","routes":[]}"""
        // A vertex about every 50 m, as a real road geometry has.
        val geometry = JSONArray().put(JSONArray().put(o.second).put(o.first))
        for ((a, b) in listOf(o to corner, corner to d)) {
            val n = (dist(a, b) / 50.0).toInt().coerceAtLeast(1)
            for (i in 1..n) geometry.put(JSONArray().put(a.second + (b.second - a.second) * i / n).put(a.first + (b.first - a.first) * i / n))
        }
        val turnSide = if ((d.second - o.second) * (d.first - o.first) > 0) "left" else "right"
        fun step(at: Pair<Double, Double>, type: String, modifier: String?, name: String, length: Double) = JSONObject().apply {
            put("name", name); put("distance", length); put("duration", length / (30 / 3.6))
            put("maneuver", JSONObject().apply {
                put("type", type); modifier?.let { put("modifier", it) }
                put("location", JSONArray().put(at.second).put(at.first))
            })
        }
        // The street names are fixed for any location, whereas OSRM names the roads actually
        // driven.
        val steps = JSONArray()
            .put(step(o, "depart", null, "Đường Tràng Tiền", dist(o, corner)))
            .put(step(corner, "turn", turnSide, "Phố Hàng Bài", dist(corner, d)))
            .put(step(d, "arrive", null, "", 0.0))
        val route = JSONObject().put("distance", total).put("duration", total / (30 / 3.6))
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", geometry))
            .put("legs", JSONArray().put(JSONObject().put("steps", steps)))
        return JSONObject().put("code", "Ok").put("routes", JSONArray().put(route)).toString()
    }

    // ── Search over stubs/data/places.json, without case or Vietnamese marks. ──
    private fun places(q: String, limit: Int): List<JSONObject> {
        val all = JSONArray(File(dir, "data/places.json").readText())
        val key = fold(q)
        // A place matches only when its folded name contains the folded query; Photon and
        // Nominatim also match on address words.
        return (0 until all.length()).map { all.getJSONObject(it) }.filter { fold(it.getString("name")).contains(key) }.take(limit)
    }

    private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace('đ', 'd').replace('Đ', 'D').lowercase(Locale.ROOT).trim()

    private fun photon(q: String, limit: Int): String {
        val features = JSONArray()
        places(q, limit).forEach { p ->
            features.put(JSONObject()
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(p.getDouble("lon")).put(p.getDouble("lat"))))
                .put("properties", JSONObject().put("name", p.getString("name")).put("street", p.optString("street")).put("city", p.optString("city"))))
        }
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    private fun nominatim(q: String, limit: Int): String = JSONArray().apply {
        places(q, limit).forEach { p ->
            put(JSONObject().put("lat", p.getDouble("lat").toString()).put("lon", p.getDouble("lon").toString())
                .put("name", p.getString("name")).put("display_name", "${p.getString("name")}, ${p.optString("city")}"))
        }
    }.toString()

    // ── Overpass: elements of stubs/data/overpass.json that match a statement's type and tag
    // filters and lie within its around radius of one of its points. ──
    private val statement = Regex("""(node|way)((?:\[[^\]]*\])*)\(around:(\d+),([^)]*)\)""")
    private val tagFilter = Regex("""\["([^"]+)"(?:(=|~)"([^"]*)")?\]""")

    private fun overpass(query: String): String {
        val data = JSONArray(File(dir, "data/overpass.json").readText())
        val out = JSONArray()
        val added = HashSet<String>()
        // Only node and way statements with an around filter are read; other statement kinds,
        // bounding boxes and output settings in the query are ignored, where Overpass would apply
        // them.
        statement.findAll(query).forEach { m ->
            val type = m.groupValues[1]
            val filters = tagFilter.findAll(m.groupValues[2]).map { Triple(it.groupValues[1], it.groupValues[2], it.groupValues[3]) }.toList()
            val radius = m.groupValues[3].toDouble()
            val nums = m.groupValues[4].split(',').map { it.trim().toDouble() }
            val centres = nums.chunked(2).map { it[0] to it[1] }
            for (i in 0 until data.length()) {
                val e = data.getJSONObject(i)
                if (e.getString("type") != type) continue
                val tags = e.optJSONObject("tags") ?: JSONObject()
                val tagsMatch = filters.all { (k, op, v) ->
                    val tv = tags.optString(k, null)
                    when (op) { "=" -> tv == v; "~" -> tv != null && Regex(v).containsMatchIn(tv); else -> tv != null }
                }
                if (!tagsMatch) continue
                val points = if (type == "node") listOf(e.getDouble("lat") to e.getDouble("lon"))
                else e.getJSONArray("geometry").let { g -> (0 until g.length()).map { g.getJSONObject(it).let { p -> p.getDouble("lat") to p.getDouble("lon") } } }
                // Distance is checked from vertex to vertex, whereas Overpass treats several
                // around points as a line and measures to way segments, so an element lying
                // between vertices can be missed here.
                val near = points.any { p -> centres.any { c -> dist(p, c) <= radius } }
                if (near && added.add("$type:${e.getLong("id")}")) out.put(e)
            }
        }
        return JSONObject().put("version", 0.6).put("elements", out).toString()
    }

    /**
     * Every tile is one flat colour whatever its zoom and position, unlike the real imagery
     * servers.
     */
    private fun tile(color: Color, format: String = "png"): ByteArray {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { this.color = color; fillRect(0, 0, 256, 256); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    private fun dist(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first)
        val dLon = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * atan2(sqrt(h), sqrt(1 - h))
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(ex: HttpExchange, body: String) = reply(ex, 200, "application/json; charset=utf-8", body.toByteArray())

    private fun reply(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(body) }
    }
}
