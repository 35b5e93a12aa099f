/*
 * Checks the rules that need no running service. These cover share text and links turned into
 * route requests, offline and per-route speed limits, nearby cameras, POI de-duplication, route
 * sampling, spoken-announcement de-duplication and the telemetry JSON round-trip. Each test first
 * calls TestApp.setUp, so singletons such as RoadKnowledge, VoiceNavigator and
 * NavigationStateHolder start from cleared state. Suspend calls are wrapped in runBlocking, so
 * every assertion sees a finished result.
 */
package com.ixronor.watchnav.mobile

import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.speech.tts.TextToSpeech
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.mobile.model.ResolvedRouteRequest
import com.ixronor.watchnav.mobile.model.RoadSpeedSegment
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver
import com.ixronor.watchnav.mobile.net.OverpassScanner
import com.ixronor.watchnav.mobile.net.geocodeAddresses
import com.ixronor.watchnav.mobile.net.resolveShareToRouteRequest
import com.ixronor.watchnav.mobile.service.VoiceNavigator
import com.ixronor.watchnav.mobile.state.OfflineVietnamData
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The rules the jobs rest on, part by part. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test, so the stand-ins are shared
class RulesTest {
    @Before
    fun setUp() = TestApp.setUp()

    /**
     * Wraps the suspend resolver so tests can pass plain strings. A non-null uri string is parsed
     * with Uri.parse and passed beside the text, and null means the share carried no URI.
     */
    private fun share(text: String?, uri: String? = null): ResolvedRouteRequest? =
        runBlocking { resolveShareToRouteRequest(text, uri?.let { Uri.parse(it) }, TestApp.app) }

    @Test
    fun shares_and_links_resolve_to_their_points_and_names() {
        // The link holds both a viewport after @ (21.02, 105.85) and a pin in !3d/!4d. The
        // expected 21.0288, 105.8525 shows that the pin, not the viewport, becomes the
        // destination, and that the percent-encoded place segment becomes the name.
        val pin = share("https://www.google.com/maps/place/H%E1%BB%93+G%C6%B0%C6%A1m/@21.02,105.85,17z/data=!3m1!4b1!4m6!3m5!1s0x0:0x0!8m2!3d21.0288!4d105.8525")!!
        assertEquals(ResolvedRouteRequest(null, null, GeoPoint(21.0288, 105.8525), "Hồ Gươm"), pin)

        // Directions waypoints are written !1d<lon>!2d<lat>; the current location is no origin.
        val dir = share(null, "https://www.google.com/maps/dir/V%E1%BB%8B+tr%C3%AD+c%E1%BB%A7a+b%E1%BA%A1n/Nh%C3%A0+h%C3%A1t+L%E1%BB%9Bn/data=!4m5!4m4!1m0!1m1!2m2!1d105.8575!2d21.0243")!!
        // The expected point puts the !2d value first as latitude and the !1d value second as
        // longitude. The origin stays null, and the name comes from the last path segment.
        assertEquals(ResolvedRouteRequest(null, null, GeoPoint(21.0243, 105.8575), "Nhà hát Lớn"), dir)

        val addr = share("https://maps.google.com/maps?saddr=21.0288,105.8525&daddr=21.0243,105.8575")!!
        // When both ends are bare coordinates, the origin gets a point but no name, and the
        // destination name falls back to the point written as "lat, lon".
        assertEquals(ResolvedRouteRequest(GeoPoint(21.0288, 105.8525), null, GeoPoint(21.0243, 105.8575), "21.0243, 105.8575"), addr)

        // A geo: URI takes its name from the q parameter. A share whose whole text is "lat, lon"
        // is read as a destination point too.
        assertEquals(ResolvedRouteRequest(null, null, GeoPoint(21.0243, 105.8575), "Nhà hát"), share(null, "geo:21.0243,105.8575?q=Nh%C3%A0+h%C3%A1t"))
        assertEquals(GeoPoint(21.0243, 105.8575), share("21.0243, 105.8575")!!.destination)
        // A share of only a geo: URI is titled by the URI's name, not by the URI itself.
        val geoOnly = runBlocking { GoogleMapsShareResolver.resolveShareToRouteRequest(TestApp.app, "geo:21.0243,105.8575?q=Nhà hát Lớn", null) }
        // Here the q text is not percent-encoded and comes back unchanged as the name.
        assertEquals("Nhà hát Lớn", geoOnly?.destinationName)
        // A failed platform lookup ends the wait with no matches.
        val geocoder = Geocoder(TestApp.app)
        // Makes the shadowed Geocoder report an error instead of answering.
        shadowOf(geocoder).setErrorMessage("no network")
        // withTimeout turns a wait that never ends into a failed test rather than a hung run.
        assertEquals(emptyList<Address>(), runBlocking { withTimeout(2_000) { geocodeAddresses(geocoder, "Hồ Gươm", 1) } })

        val fromTo = share("Từ Hồ Hoàn Kiếm đến Chợ Đồng Xuân")!!
        // The sentence is split into an origin name and a destination name, and each is resolved
        // to its own point.
        assertEquals(ResolvedRouteRequest(GeoPoint(21.0288, 105.8525), "Hồ Hoàn Kiếm", GeoPoint(21.0380, 105.8497), "Chợ Đồng Xuân"), fromTo)
        // The request carries the full name of the match, not the shorter text that was typed.
        assertEquals("Văn Miếu - Quốc Tử Giám", share("Văn Miếu")!!.destinationName)
        // No match gives null rather than a request without a destination.
        assertNull(share("Một nơi không có trên bản đồ"))
    }

    @Test
    fun offline_limits_follow_the_heading_and_give_way_when_far() {
        OfflineVietnamData.ensureLoadedAsync(TestApp.app)
        // Loading runs in the background. Polling until a known point reports a limit above 0
        // keeps the asserts below from racing the load.
        TestApp.waitUntil("the offline assets") { OfflineVietnamData.speedLimitAt(GeoPoint(21.0285, 105.8520), null) > 0 }
        // At the same point the heading picks the limit: 90° (eastbound) gives 50, 270°
        // (westbound) gives 40, and no heading gives 50.
        assertEquals(50, OfflineVietnamData.speedLimitAt(GeoPoint(21.02852, 105.8520), 90f))
        assertEquals(40, OfflineVietnamData.speedLimitAt(GeoPoint(21.02852, 105.8520), 270f))
        assertEquals(50, OfflineVietnamData.speedLimitAt(GeoPoint(21.02852, 105.8520), null))
        // A one-way limit answers both directions.
        assertEquals(40, OfflineVietnamData.speedLimitAt(GeoPoint(10.7769, 106.7000), 270f))
        // A segment without limits is not indexed; 40 m off any segment gives nothing.
        assertEquals(0, OfflineVietnamData.speedLimitAt(GeoPoint(21.0400, 105.8550), null))
        assertEquals(0, OfflineVietnamData.speedLimitAt(GeoPoint(21.0289, 105.8520), null))

        val cams = OfflineVietnamData.camerasAround(GeoPoint(21.0200, 105.8450))
        // From this point all three listed cameras are returned, each with its label.
        assertEquals(setOf("Cam đèn đỏ Tràng Tiền", "Cam tốc độ Lê Duẩn", "Cam phạt nguội"), cams.map { it.label }.toSet())
        // Only cameras within 1,600 m count: the unnamed one is 1.8 km from here.
        assertEquals(2, OfflineVietnamData.camerasAround(GeoPoint(21.0285, 105.8500)).size)
        // Each camera keeps its own hazard type, here a red-light camera.
        assertEquals(HazardType.RED_LIGHT_CAMERA, cams.first { it.label == "Cam đèn đỏ Tràng Tiền" }.type)
    }

    @Test
    fun segment_limits_prefer_an_aligned_road_over_a_nearer_crossing_one() {
        // Đà Nẵng, away from every offline segment.
        val northSouth = RoadSpeedSegment(listOf(GeoPoint(16.0600, 108.2200), GeoPoint(16.0700, 108.2200)), 60)
        // Lies at latitude 16.0651, about 11 m north of the test position.
        val eastWest = RoadSpeedSegment(listOf(GeoPoint(16.0651, 108.2180), GeoPoint(16.0651, 108.2220)), 30)
        // This zero-limit segment passes right under the test position, 0 m away, yet neither
        // answer below is 0, so it is never the one chosen.
        val unknown = RoadSpeedSegment(listOf(GeoPoint(16.0650, 108.2190), GeoPoint(16.0650, 108.2210)), 0)
        // Geometry and steps are empty, and the speed segments are the only road data given.
        val route = ActiveRoute(emptyList(), emptyList(), 0.0, 0.0, "", speedSegments = listOf(northSouth, eastWest, unknown))
        // 0.00019° of longitude at latitude 16 is about 0.00019 × 107,000 ≈ 20 m.
        val pos = GeoPoint(16.0650, 108.22019) // 20 m from the north-south road, 11 m from the east-west one
        // Heading 0° runs along the north-south road, so its 60 beats the nearer east-west road at
        // 11 m.
        assertEquals(60, RoadKnowledge.speedLimitAt(pos, 0f, route))
        // With no heading, the nearest segment with a limit wins: the east-west road at 11 m gives
        // 30.
        assertEquals(30, RoadKnowledge.speedLimitAt(pos, null, route))
        // 108.2300 is more than 800 m east of every segment, so no limit is found.
        assertEquals(0, RoadKnowledge.speedLimitAt(GeoPoint(16.0650, 108.2300), 0f, route))
    }

    @Test
    fun pois_are_deduplicated_by_rank_and_routes_sampled_by_distance() {
        val p = GeoPoint(21.0, 105.8)
        // Turns metres east into degrees of longitude: 111,320 m per degree, scaled by
        // cos(latitude). All POIs then lie on one parallel at known distances.
        fun at(metersEast: Double) = GeoPoint(p.lat, p.lon + metersEast / (111_320.0 * Math.cos(Math.toRadians(p.lat))))
        val light = OsmPoi(HazardType.TRAFFIC_LIGHT, p, null, "light")
        val redCam = OsmPoi(HazardType.RED_LIGHT_CAMERA, at(20.0), null, "red")
        val speedCam = OsmPoi(HazardType.SPEED_CAMERA, at(40.0), 50, "speed")
        val otherLight = OsmPoi(HazardType.TRAFFIC_LIGHT, at(300.0), null, "far light")
        // The red-light camera 20 m away displaces the light at 0 m. The speed camera 20 m beyond
        // it and the light 300 m off are both kept.
        assertEquals(listOf(redCam, speedCam, otherLight), OverpassScanner.dedupePois(listOf(light, redCam, speedCam, otherLight)))

        // Eleven points 100 m apart, spanning 0 to 1,000 m.
        val line = (0..10).map { at(it * 100.0) }
        val sampled = OverpassScanner.sampleByDistance(line, stepMeters = 250.0, maxMeters = 10_000.0)
        // Each kept point is the first one at least 250 m past the previous kept one: 300 m (index
        // 3), 600 m (6) and 900 m (9). The last point, index 10, is kept as the end.
        assertEquals(listOf(0, 3, 6, 9, 10).map { line[it] }, sampled)
        // With a 350 m cap, sampling stops after index 3 (300 m). Index 6 (600 m) is past the cap,
        // and the end point is not added.
        assertEquals(listOf(0, 3).map { line[it] }, OverpassScanner.sampleByDistance(line, 250.0, 350.0))
    }

    @Test
    fun voice_announces_each_step_and_hazard_once_and_nothing_while_muted() {
        VoiceNavigator.init(TestApp.app)
        // The condition is always true, so this only runs the main looper once, letting work
        // posted by init run.
        TestApp.waitUntil("the speech engine") { true }
        VoiceNavigator.resetSession()
        // The TextToSpeech instance sits in a private field, so reflection is needed to reach its
        // shadow.
        val tts = VoiceNavigator::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(VoiceNavigator) as TextToSpeech
        // VoiceNavigator is an object, so earlier tests may already have spoken. Only entries
        // after this count are compared.
        val before = shadowOf(tts).spokenTextList.size
        val step = NavTelemetry(isNavigating = true, maneuver = ManeuverType.TURN_RIGHT, stepDistanceMeters = 400, streetName = "Phố Huế", stepIndex = 2)
        VoiceNavigator.evaluateAndSpeak(step)
        // Same stepIndex at a shorter distance: no second announcement.
        VoiceNavigator.evaluateAndSpeak(step.copy(stepDistanceMeters = 350))
        val camera = step.copy(hazardType = HazardType.SPEED_CAMERA, hazardText = "Cam tốc độ · 120 m")
        VoiceNavigator.evaluateAndSpeak(camera)
        // Same hazard type with new distance text: no second announcement.
        VoiceNavigator.evaluateAndSpeak(camera.copy(hazardText = "Cam tốc độ · 100 m"))
        VoiceNavigator.setMuted(true)
        // A new step index while muted produces no speech.
        VoiceNavigator.evaluateAndSpeak(step.copy(stepIndex = 3))
        // The step is announced once, from its distance, maneuver and street, and the camera is
        // announced once, with its text as first seen.
        assertEquals(listOf("400 m nữa, rẽ phải vào Phố Huế", "Cam tốc độ · 120 m"), shadowOf(tts).spokenTextList.drop(before))
    }

    @Test
    fun telemetry_survives_json_and_a_bad_packet_reads_as_idle() {
        val t = NavTelemetry(true, ManeuverType.SHARP_LEFT, 622, "622 m", "Đường Láng", 7, 3100, "", 48, 50,
            HazardType.SPEED_CAMERA, "Cam tốc độ · 120 m", 120, false, 4, "Share", true)
        // Every constructor field survives toJsonBytes and fromJsonBytes unchanged.
        assertEquals(t, NavTelemetry.fromJsonBytes(t.toJsonBytes()))
        // The values 7 and 3100 format as minutes and as metres divided by 1,000 with one decimal:
        // "7 phút · 3.1 km".
        assertEquals("7 phút · 3.1 km", t.formatEtaLine())
        // Bytes that are not JSON read as a default telemetry that is not navigating, rather than
        // throwing.
        assertFalse(NavTelemetry.fromJsonBytes("not json".toByteArray()).isNavigating)
        // An unknown maneuver name falls back to STRAIGHT.
        assertEquals(ManeuverType.STRAIGHT, NavTelemetry.fromJsonBytes("""{"nav":true,"man":"FLY"}""".toByteArray()).maneuver)
    }
}
