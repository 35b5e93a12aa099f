/*
 * Routes by car through an OSRM server: one request with full GeoJSON geometry and turn steps,
 * mapped to an ActiveRoute. Any network, HTTP or parse failure, or an answer without a route,
 * gives null.
 */
package com.ixronor.watchnav.mobile.net

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.RouteStep
import com.ixronor.watchnav.shared.ManeuverType
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object OsrmRouter {

    private const val BASE_URL = "https://router.project-osrm.org/route/v1/driving/"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun fetchRoute(origin: GeoPoint, destination: GeoPoint, destinationName: String): ActiveRoute? =
        withContext(Dispatchers.IO) {
            runCatching {
                val coords = String.format(Locale.US, "%.6f,%.6f;%.6f,%.6f", origin.lon, origin.lat, destination.lon, destination.lat)
                val request = Request.Builder()
                    .url("$BASE_URL$coords?overview=full&geometries=geojson&steps=true")
                    .header("User-Agent", "DongHoWatchNav/4.0")
                    .build()
                val body = client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@runCatching null
                    resp.body?.string() ?: return@runCatching null
                }
                parseRoute(JSONObject(body), destinationName)
            }.getOrNull()
        }

    private fun parseRoute(root: JSONObject, destinationName: String): ActiveRoute? {
        if (root.optString("code") != "Ok") return null
        val route = root.optJSONArray("routes")?.optJSONObject(0) ?: return null
        val geometry = toPoints(route.getJSONObject("geometry").getJSONArray("coordinates"))
        if (geometry.isEmpty()) return null
        val steps = mutableListOf<RouteStep>()
        val legs = route.optJSONArray("legs") ?: JSONArray()
        for (l in 0 until legs.length()) {
            val legSteps = legs.getJSONObject(l).optJSONArray("steps") ?: continue
            for (s in 0 until legSteps.length()) {
                val step = legSteps.getJSONObject(s)
                val maneuver = step.getJSONObject("maneuver")
                val loc = maneuver.getJSONArray("location")
                steps += RouteStep(
                    location = GeoPoint(loc.getDouble(1), loc.getDouble(0)),
                    maneuver = mapManeuver(maneuver.optString("type"), maneuver.optString("modifier")),
                    streetName = step.optString("name").takeIf { it.isNotBlank() },
                )
            }
        }
        return ActiveRoute(
            geometry = geometry,
            steps = steps,
            totalDistanceMeters = route.optDouble("distance", 0.0),
            totalDurationSeconds = route.optDouble("duration", 0.0),
            destinationName = destinationName,
        )
    }

    /** GeoJSON pairs are longitude first. */
    private fun toPoints(coords: JSONArray): List<GeoPoint> = List(coords.length()) { i ->
        val c = coords.getJSONArray(i)
        GeoPoint(c.getDouble(1), c.getDouble(0))
    }

    /** OSRM maneuver type and modifier to the watch's manoeuvre; anything unknown goes straight. */
    private fun mapManeuver(type: String, modifier: String): ManeuverType = when {
        type == "arrive" -> ManeuverType.ARRIVE
        "roundabout" in type || "rotary" in type -> ManeuverType.ROUNDABOUT
        else -> when (modifier) {
            "uturn" -> ManeuverType.UTURN
            "sharp left" -> ManeuverType.SHARP_LEFT
            "sharp right" -> ManeuverType.SHARP_RIGHT
            "slight left" -> ManeuverType.SLIGHT_LEFT
            "slight right" -> ManeuverType.SLIGHT_RIGHT
            "left" -> ManeuverType.TURN_LEFT
            "right" -> ManeuverType.TURN_RIGHT
            else -> ManeuverType.STRAIGHT
        }
    }
}
