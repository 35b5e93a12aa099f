package com.ixronor.watchnav.mobile

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.ixronor.watchnav.mobile.service.VoiceNavigator
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.shared.NavTelemetry
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.google.android.gms.wearable.Wearable
import stubs.GarminConnectStandIn
import stubs.WatchStandIn
import stubs.WebStandIn

/** Shared set-up: the stand-ins running, state left by earlier tests cleared, location granted. */
object TestApp {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUp(grantLocation: Boolean = true) {
        WebStandIn.start()
        WatchStandIn.start()
        WatchStandIn.reset()
        Thread.sleep(100) // the phone sees the hang-up and reconnects with this test's context
        GarminConnectStandIn.install(app)
        Wearable.unpairAll()
        WebStandIn.updatesDir = File(WebStandIn.dir, "data/updates")
        NavigationStateHolder.setRoute(null)
        NavigationStateHolder.updateTelemetry(NavTelemetry())
        NavigationStateHolder.updateExternalMirror(null)
        NavigationStateHolder.setConnectedWatch(null)
        VoiceNavigator.setMuted(false)
        RoadKnowledge.reset()
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    /** Reports a GPS fix through the host's LocationManager, as the phone's receiver would. */
    fun gps(lat: Double, lon: Double, speedMs: Float? = null, bearing: Float? = null) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Past the service's minimum update interval since the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            speedMs?.let { speed = it }
            bearing?.let { this.bearing = it }
        })
    }

    /** Runs the main looper and lets IO work finish until the condition holds. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (telemetry ${com.ixronor.watchnav.mobile.state.NavigationStateHolder.telemetry.value}, vehicle ${com.ixronor.watchnav.mobile.state.NavigationStateHolder.vehiclePoint.value})" }
            Thread.sleep(20)
        }
    }
}
