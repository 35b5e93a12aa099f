/*
 * Runs NavigationForegroundService through a Robolectric ServiceController. Each test sends it
 * action intents, with a route fetched by OsrmRouter and stored in NavigationStateHolder first
 * where navigation needs one. GPS fixes arrive through TestApp.gps, and the tests then poll the
 * shared telemetry, the notification, the packets received by WatchStandIn and the messages
 * received by GarminConnectStandIn. start keeps one controller per test, so every action reaches
 * the same service instance.
 */
package com.ixronor.watchnav.mobile.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.ixronor.watchnav.mobile.R
import com.ixronor.watchnav.mobile.TestApp
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.net.OsrmRouter
import com.ixronor.watchnav.mobile.state.ExternalNavMirrorState
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import stubs.GarminConnectStandIn
import stubs.WatchStandIn

/** The navigation service driven by the intents the activity and the watch send. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavigationServiceTest {
    private val origin = GeoPoint(21.0285, 105.8500)
    private val destination = GeoPoint(21.0243, 105.8575)
    /**
     * Stays null until the first start call and is destroyed after each test.
     */
    private var controller: ServiceController<NavigationForegroundService>? = null

    @Before
    fun setUp() = TestApp.setUp()

    @After
    fun tearDown() {
        controller?.destroy()
    }

    /**
     * OsrmRouter.fetchRoute is given the destination name "Nhà hát Lớn", which the arrival text
     * below reuses. The !! fails the test at once if no route comes back.
     */
    private fun route(from: GeoPoint = origin, to: GeoPoint = destination): ActiveRoute =
        runBlocking { OsrmRouter.fetchRoute(from, to, "Nhà hát Lớn") }!!.also { NavigationStateHolder.setRoute(it) }

    private fun start(action: String): NavigationForegroundService {
        // Creates the service only once, so later actions such as ACTION_STOP reach the instance
        // already running.
        val c = controller ?: Robolectric.buildService(NavigationForegroundService::class.java).create().also { controller = it }
        c.withIntent(Intent(TestApp.app, NavigationForegroundService::class.java).setAction(action)).startCommand(0, 1)
        return c.get()
    }

    private val telemetry get() = NavigationStateHolder.telemetry.value

    private fun watchTelemetry(): List<NavTelemetry> =
        WatchStandIn.received.filter { it.type == 1 }.map { NavTelemetry.fromJsonBytes(it.payload) }

    @Test
    fun gps_navigation_computes_the_step_ahead_and_feeds_the_notification_and_the_watch() {
        route()
        val service = start(NavigationForegroundService.ACTION_START_GPS)
        TestApp.gps(21.0285, 105.8510)
        // Ranges are used instead of exact metres. Turn right onto the next street comes 660–700 m
        // ahead.
        TestApp.waitUntil("telemetry") { telemetry.maneuver == ManeuverType.TURN_RIGHT && telemetry.stepDistanceMeters in 660..700 }
        assertEquals("Phố Hàng Bài", telemetry.streetName)
        assertTrue(telemetry.remainingMeters in 1120..1170)
        assertEquals(2, telemetry.etaMinutes)

        val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also asserts that exactly one notification is posted.
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals(R.layout.notif_navio_live, notification.contentView.layoutId)
        assertTrue(notification.extras.getCharSequence("android.title").toString().endsWith("Rẽ phải vào Phố Hàng Bài"))

        TestApp.waitUntil("the watch's telemetry") { watchTelemetry().any { it.maneuver == ManeuverType.TURN_RIGHT } }
        TestApp.waitUntil("a map frame") { WatchStandIn.received.any { it.type == 2 } }
        val frame = WatchStandIn.received.first { it.type == 2 }.payload
        // A WebP file begins with "RIFF" at bytes 0–3 and "WEBP" at bytes 8–11, with the size in
        // between.
        assertEquals("RIFF", String(frame, 0, 4))
        assertEquals("WEBP", String(frame, 8, 4))

        // Arrival: within 25 m of the end.
        TestApp.gps(destination.lat, destination.lon)
        TestApp.waitUntil("arrival") { telemetry.maneuver == ManeuverType.ARRIVE }
        // On arrival the street line becomes "Đã đến: " plus the route's destination name, and the
        // ETA drops to 0.
        assertEquals("Đã đến: Nhà hát Lớn", telemetry.streetName)
        assertEquals(0, telemetry.etaMinutes)
    }

    @Test
    fun gps_navigation_reaches_a_garmin_watch_as_the_short_key_dictionary() {
        route()
        start(NavigationForegroundService.ACTION_START_GPS)
        TestApp.gps(21.0285, 105.8510)
        NavigationStateHolder.postWazeAlert(HazardType.WAZE_POLICE, "Cảnh sát phía trước")
        // Waits for a Garmin message whose hz is 4, which appears once the posted alert has
        // reached the guidance.
        TestApp.waitUntil("the Garmin watch's guidance") { GarminConnectStandIn.received.any { it["hz"] == 4 } }
        val message = GarminConnectStandIn.received.last { it["hz"] == 4 }
        // The maneuver goes out as its enum ordinal.
        assertEquals(ManeuverType.TURN_RIGHT.ordinal, message["m"])
        assertEquals("Phố Hàng Bài", message["st"])
        // The Garmin eta is in seconds: the 2 minutes seen in telemetry become 120.
        assertEquals(2 * 60, message["eta"])
    }

    @Test
    fun a_simulated_drive_follows_the_route_to_the_end() {
        // The route runs about 40 m east, since 0.0004° of longitude is about 40 m at this
        // latitude.
        route(origin, GeoPoint(21.0285, 105.8504)) // about 40 m
        start(NavigationForegroundService.ACTION_START_SIM)
        // 36 km/h is 10 m/s. The longitude check shows the vehicle has moved east from 105.8500.
        TestApp.waitUntil("the vehicle moving") { telemetry.speedKmh == 36 && NavigationStateHolder.vehiclePoint.value.lon > 105.8501 }
        TestApp.waitUntil("arrival", 15_000) { telemetry.maneuver == ManeuverType.ARRIVE && telemetry.speedKmh == 0 }
    }

    @Test
    fun stop_sends_idle_telemetry_and_stops_the_service() {
        route()
        val service = start(NavigationForegroundService.ACTION_START_GPS)
        TestApp.gps(21.0285, 105.8510)
        TestApp.waitUntil("navigating") { watchTelemetry().any { it.isNavigating } }
        start(NavigationForegroundService.ACTION_STOP)
        // isStoppedBySelf means the service ended itself after ACTION_STOP.
        TestApp.waitUntil("stopped") { shadowOf(service).isStoppedBySelf }
        assertFalse(telemetry.isNavigating)
        // The last packet sent to the watch is the idle one.
        assertFalse(watchTelemetry().last().isNavigating)
    }

    @Test
    fun mute_and_unmute_set_the_flag_everywhere() {
        // Needs no route: muting alone updates the state holder, the telemetry and the next watch
        // packet.
        start(NavigationForegroundService.ACTION_MUTE_VOICE)
        assertTrue(NavigationStateHolder.voiceMuted.value)
        assertTrue(telemetry.isVoiceMuted)
        TestApp.waitUntil("the watch's flag") { watchTelemetry().lastOrNull()?.isVoiceMuted == true }
        start(NavigationForegroundService.ACTION_UNMUTE_VOICE)
        assertFalse(NavigationStateHolder.voiceMuted.value)
        assertFalse(telemetry.isVoiceMuted)
    }

    @Test
    fun leaving_the_route_reroutes_from_where_the_vehicle_is() {
        val old = route()
        // 0.0045° of latitude is about 500 m.
        val away = GeoPoint(21.0330, 105.8520) // about 500 m north of the first leg
        start(NavigationForegroundService.ACTION_START_GPS)
        TestApp.gps(away.lat, away.lon)
        TestApp.waitUntil("the off-route banner") { telemetry.hazardType == HazardType.OFF_ROUTE }
        // The new route is recognised by its first point being exactly the reported position. The
        // 15 s wait covers the route fetch.
        TestApp.waitUntil("a new route", 15_000) { NavigationStateHolder.activeRoute.value?.geometry?.first() == away }
        // The rerouted trip keeps the original destination name.
        assertEquals(old.destinationName, NavigationStateHolder.activeRoute.value!!.destinationName)
        TestApp.waitUntil("back on the route") { telemetry.hazardType != HazardType.OFF_ROUTE }
    }

    @Test
    fun hazards_rank_overspeed_then_alerts_then_cameras_then_lights() {
        route()
        start(NavigationForegroundService.ACTION_START_GPS)
        TestApp.gps(21.0285, 105.8530)
        TestApp.waitUntil("the road window") { RoadKnowledge.window.value != null }
        // A traffic light 100 m ahead; the cameras are past the 240 m look-ahead.
        TestApp.waitUntil("the light") { telemetry.hazardType == HazardType.TRAFFIC_LIGHT }
        assertEquals("Đèn giao thông · 100 m", telemetry.hazardText)

        // Past the light, a speed camera 110 m ahead.
        TestApp.gps(21.0285, 105.8545)
        TestApp.waitUntil("the camera") { telemetry.hazardType == HazardType.SPEED_CAMERA }
        // Allows for where the fix falls along the road.
        assertTrue(telemetry.hazardDistanceMeters in 100..125)

        NavigationStateHolder.postWazeAlert(HazardType.WAZE_POLICE, "Cảnh sát phía trước")
        // The posted alert replaces the camera, although the camera is still ahead.
        TestApp.waitUntil("the alert") { telemetry.hazardType == HazardType.WAZE_POLICE }

        // 72 km/h eastwards on the offline 50 km/h segment.
        TestApp.gps(21.0285, 105.8546, speedMs = 20f, bearing = 90f)
        TestApp.waitUntil("overspeed") { telemetry.hazardType == HazardType.OVERSPEED }
        // The limit comes from the offline segment found at this point and heading.
        assertEquals(50, telemetry.speedLimitKmh)
        assertEquals("Quá tốc độ 50 km/h!", telemetry.hazardText)
    }

    @Test
    fun mirroring_an_external_app_sends_its_guidance_and_the_local_http_telemetry() {
        TestApp.gps(21.0285, 105.8510)
        NavigationStateHolder.updateExternalMirror(
            ExternalNavMirrorState("GG Maps", ManeuverType.TURN_LEFT, 300, "300 m", "Phố Huế", "12:05 đến", 42, System.currentTimeMillis())
        )
        start(NavigationForegroundService.ACTION_START_EXTERNAL_MIRROR)
        // The source label shows the mirrored guidance has replaced the service's own.
        TestApp.waitUntil("mirror telemetry") { telemetry.sourceLabel == "GG Maps" }
        assertEquals(ManeuverType.TURN_LEFT, telemetry.maneuver)
        // Distance and ETA text are passed through exactly as the mirror gave them.
        assertEquals("300 m", telemetry.formatStepDistance())
        assertEquals("12:05 đến", telemetry.formatEtaLine())
        // The mirror's step index is carried over as well.
        assertEquals(42, telemetry.stepIndex)

        val body = URL("http://127.0.0.1:18765/").readText()
        val json = org.json.JSONObject(body)
        assertTrue(json.getBoolean("nav"))
        assertEquals(ManeuverType.TURN_LEFT.ordinal, json.getInt("m"))
        assertEquals("Phố Huế", json.getString("st"))
        assertNotNull(json.opt("eta"))
    }
}
