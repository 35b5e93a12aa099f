package com.ixronor.watchnav.mobile

import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace
import com.ixronor.watchnav.mobile.render.WatchCropGenerator
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.ui.MapThemeMode
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test, so the stand-ins are shared
class MainActivityJobsTest {

    @Before
    fun setUp() {
        TestApp.setUp()
        TestApp.gps(21.0285, 105.8500)
    }

    private fun launch(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestApp.waitUntil("the map") { activity.mainMap?.style != null }
        return activity
    }

    private fun MainActivity.source(id: String) = mainMap!!.style!!.getSourceAs<GeoJsonSource>(id)!!.geoJson

    private fun MainActivity.waitForPreview() =
        TestApp.waitUntil("the route preview") { binding.tvBottomStatus.text.contains("phút") }

    /** Types a destination, presses the keyboard's action and waits for the preview. */
    private fun MainActivity.previewTo(place: String, action: Int = EditorInfo.IME_ACTION_DONE) {
        binding.etDestination.setText(place)
        binding.etDestination.onEditorAction(action)
        waitForPreview()
    }

    @Test
    fun opening_the_app_shows_the_planner_and_links_the_watch() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.binding.routePlannerCard.visibility)
        assertEquals("Vị trí hiện tại (GPS)", activity.binding.etOrigin.text.toString())
        assertNotNull(activity.mainMap!!.style!!.getLayer("dongho-route-line"))
        // The GPS fix reached the state, and the watch stand-in answered on the TCP bridge.
        TestApp.waitUntil("the GPS fix") { NavigationStateHolder.lastGpsFix.value != null }
        TestApp.waitUntil("the watch") { activity.binding.tvStatusChip.text.startsWith("Wear OS (Máy ảo)") }
    }

    @Test
    fun opening_without_location_asks_for_it() {
        shadowOf(TestApp.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS)))
    }

    @Test
    fun typing_two_letters_suggests_places_and_a_pick_previews_the_route() {
        val activity = launch()
        activity.binding.etDestination.requestFocus()
        activity.binding.etDestination.setText("n")
        TestApp.waitUntil("one letter") { true }
        assertEquals(View.GONE, activity.binding.suggestionsContainer.visibility)

        activity.binding.etDestination.setText("nha hat")
        TestApp.waitUntil("suggestions") { activity.binding.suggestionsContainer.visibility == View.VISIBLE }
        val row = activity.binding.suggestionsContainer.getChildAt(0) as LinearLayout
        row.performClick()
        activity.waitForPreview()
        assertEquals("Nhà hát Lớn Hà Nội", activity.binding.etDestination.text.toString())
        assertEquals("Vị trí hiện tại → Nhà hát Lớn Hà Nội", activity.binding.tvBottomSub.text.toString())
        assertEquals(View.VISIBLE, activity.binding.btnStartRealGps.visibility)
        assertTrue(activity.source("dongho-route-src").contains("LineString"))
        // The camera was fitted to the route's bounds.
        val target = activity.mainMap!!.cameraPosition.target
        assertTrue(target.latitude in 21.0243..21.0285 && target.longitude in 105.8500..105.8575)
        // The Overpass scan along the route adds its cameras and lights to the POI layer.
        TestApp.waitUntil("POIs along the route") { NavigationStateHolder.activeRoute.value?.pois?.isNotEmpty() == true }
        TestApp.waitUntil("POIs drawn") { activity.source("dongho-poi-src").contains("poi-speed-cam") }
    }

    @Test
    fun five_suggestions_push_the_status_row_down_and_take_a_tap() {
        val activity = launch()
        val list = activity.binding.suggestionsContainer
        activity.binding.etDestination.requestFocus()
        activity.binding.etDestination.setText("ho")
        TestApp.waitUntil("five suggestions laid out") { list.childCount == 10 && list.height > 0 } // each row has its divider
        fun windowY(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        assertTrue(windowY(activity.binding.statusRow) >= windowY(list) + list.height)

        // A tap on the first row's address line, through the window, reaches the row.
        val first = list.getChildAt(0)
        val x = first.width / 2f
        val y = windowY(first) + first.height * 0.75f
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        activity.waitForPreview()
        assertEquals("Hồ Hoàn Kiếm", activity.destinationPlace?.name)
    }

    @Test
    fun a_late_route_for_an_older_pick_does_not_replace_the_newer_one() {
        val activity = launch()
        fun pick(place: ResolvedPlace, field: MainActivity.EditingField) {
            activity.renderSuggestions(listOf(place), field)
            activity.binding.suggestionsContainer.getChildAt(0).performClick()
        }
        // Without a fresh fix, the first pick's preview waits up to 1.2 s for one.
        shadowOf(TestApp.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        pick(ResolvedPlace("Hồ Gươm", point = GeoPoint(21.0288, 105.8525)), MainActivity.EditingField.DESTINATION)
        // Once an origin is picked, previews are routed at once; the clock stands still meanwhile.
        pick(ResolvedPlace("Nhà hát Lớn", point = GeoPoint(21.0243, 105.8575)), MainActivity.EditingField.ORIGIN)
        pick(ResolvedPlace("Chợ Đồng Xuân", point = GeoPoint(21.0380, 105.8497)), MainActivity.EditingField.DESTINATION)
        val main = shadowOf(Looper.getMainLooper())
        fun routedTo() = NavigationStateHolder.activeRoute.value?.destinationName
        repeat(100) { if (routedTo() != "Chợ Đồng Xuân") { main.idle(); Thread.sleep(20) } }
        main.idleFor(Duration.ofMillis(1_300)) // the first preview's wait ends
        repeat(50) { main.idle(); Thread.sleep(20) }
        assertEquals("Chợ Đồng Xuân", routedTo())
        assertEquals("Nhà hát Lớn → Chợ Đồng Xuân", activity.binding.tvBottomSub.text.toString())
    }

    @Test
    fun keyboard_search_takes_the_first_match_or_says_nothing_was_found() {
        val activity = launch()
        activity.previewTo("Chợ Đồng Xuân", EditorInfo.IME_ACTION_SEARCH)
        assertEquals("Chợ Đồng Xuân", activity.destinationPlace?.name)

        activity.binding.etOrigin.setText("Nơi không có thật")
        activity.binding.etOrigin.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestApp.waitUntil("the not-found toast") { ShadowToast.getTextOfLatestToast() == "Không tìm thấy địa chỉ: Nơi không có thật" }
    }

    @Test
    fun tapping_the_map_pins_the_point_and_previews() {
        val activity = launch()
        val map = activity.binding.mainMapContainer.getChildAt(0) as MapView
        val x = map.width * 0.75f
        val y = map.height * 0.5f
        val expected = map.latLngAt(x, y)
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        activity.waitForPreview()
        val dest = activity.destinationPlace!!.point
        assertEquals(expected.latitude, dest.lat, 1e-9)
        assertEquals(expected.longitude, dest.lon, 1e-9)
        // No geocoder answer: the point is named by its coordinates.
        assertEquals(String.format(java.util.Locale.US, "%.4f, %.4f", dest.lat, dest.lon), activity.binding.etDestination.text.toString())
    }

    @Test
    fun a_preview_without_a_road_says_so() {
        val activity = launch()
        activity.binding.etDestination.setText("Chợ Bến Thành") // about 1,100 km: the router finds no road
        activity.binding.etDestination.onEditorAction(EditorInfo.IME_ACTION_DONE)
        TestApp.waitUntil("the no-road toast") { ShadowToast.getTextOfLatestToast() == "Không tìm thấy đường bộ giữa 2 điểm này!" }
        assertEquals("Không tính được đường bộ", activity.binding.tvBottomStatus.text.toString())
        assertNull(NavigationStateHolder.activeRoute.value)
    }

    @Test
    fun a_shared_directions_link_previews_and_starts_navigation() {
        val link = "https://www.google.com/maps/dir/H%E1%BB%93+Ho%C3%A0n+Ki%E1%BA%BFm/Nh%C3%A0+h%C3%A1t+L%E1%BB%9Bn/" +
            "data=!4m2!4m1!1m0!1m5!1m1!1s0x0:0x0!2m2!1d105.8525!2d21.0288!1m5!1m1!1s0x0:0x0!2m2!1d105.8575!2d21.0243"
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        val activity = launch(intent)
        activity.waitForPreview()
        assertEquals(21.0288, activity.customOriginPlace!!.point.lat, 1e-9)
        assertEquals(105.8575, activity.destinationPlace!!.point.lon, 1e-9)
        val started = shadowOf(TestApp.app).nextStartedService
        assertEquals(NavigationForegroundService.ACTION_START_GPS, started.action)
    }

    @Test
    fun an_unreadable_share_gives_a_toast() {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.invalid/x")
        launch(intent)
        TestApp.waitUntil("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Không đọc được liên kết") == true }
    }

    @Test
    fun origin_controls_swap_clear_and_use_gps() {
        val activity = launch()
        activity.previewTo("Hồ Hoàn Kiếm")

        activity.binding.btnSwapPoints.performClick()
        assertEquals("Hồ Hoàn Kiếm", activity.customOriginPlace!!.name)
        assertEquals("Vị trí hiện tại", activity.destinationPlace!!.name)

        activity.binding.btnUseMyGpsOrigin.performClick()
        TestApp.waitUntil("GPS origin") { activity.customOriginPlace == null }
        assertEquals("Vị trí hiện tại (GPS)", activity.binding.etOrigin.text.toString())

        activity.binding.btnClearDest.performClick()
        assertNull(activity.destinationPlace)
        assertNull(NavigationStateHolder.activeRoute.value)
        assertTrue(activity.source("dongho-route-src").contains("\"features\":[]"))
    }

    @Test
    fun the_theme_button_cycles_themes_and_rebuilds_the_layers() {
        val activity = launch()
        val first = NavigationStateHolder.mapTheme.value
        activity.binding.btnMapStyle.performClick()
        val next = MapThemeMode.values()[(first.ordinal + 1) % 4]
        assertEquals(next, NavigationStateHolder.mapTheme.value)
        assertEquals(next.label, ShadowToast.getTextOfLatestToast())
        assertNotNull(activity.mainMap!!.style!!.getLayer("dongho-puck-layer"))
    }

    @Test
    fun the_maps_button_opens_google_maps_and_the_zoom_hint_cycles() {
        val activity = launch()
        activity.binding.btnOpenGoogleMaps.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("https://maps.google.com", opened.dataString)

        val widths = (1..3).map { activity.binding.tvWatchZoomHint.performClick(); WatchCropGenerator.viewWidthMeters }
        assertEquals(listOf(900.0, 350.0, 600.0), widths)
        assertEquals("⌚ 600m (Chạm đổi)", activity.binding.tvWatchZoomHint.text.toString())
    }

    @Test
    fun start_stop_and_voice_buttons_send_their_actions() {
        val activity = launch()
        activity.previewTo("Hồ Hoàn Kiếm")
        val app = shadowOf(TestApp.app)
        while (app.nextStartedService != null) Unit
        activity.binding.btnStartRealGps.performClick()
        assertEquals(NavigationForegroundService.ACTION_START_GPS, app.nextStartedService.action)
        // The service's telemetry switches the phone to its navigating view.
        NavigationStateHolder.updateTelemetry(NavTelemetry(isNavigating = true, maneuver = ManeuverType.TURN_RIGHT, stepDistanceMeters = 397))
        TestApp.waitUntil("the turn banner") { activity.binding.turnBanner.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.binding.routePlannerCard.visibility)
        assertEquals("↱", activity.binding.tvStepArrow.text.toString())
        assertEquals("390 m", activity.binding.tvStepDistance.text.toString())
        NavigationStateHolder.setVoiceMuted(true)
        TestApp.waitUntil("the muted icon") { shadowOf(activity.binding.btnVoiceMute.drawable).createdFromResId == R.drawable.ic_voice_off }
        // The button asks for the opposite of the current flag.
        activity.binding.btnVoiceMute.performClick()
        assertEquals(NavigationForegroundService.ACTION_UNMUTE_VOICE, app.nextStartedService.action)
        activity.binding.btnStopNav.performClick()
        assertEquals(NavigationForegroundService.ACTION_STOP, app.nextStartedService.action)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
