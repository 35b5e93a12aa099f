/*
 * The one process-wide navigation state shared by the activity, the navigation service, the
 * notification listener and the watch code. Every value is a StateFlow, so the UI collects it and
 * the service reads the latest value on each tick.
 */
package com.ixronor.watchnav.mobile.state

import android.graphics.Bitmap
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.ui.MapThemeMode
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.NavTelemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NavigationStateHolder {

    /** How long a Waze alert stays in the hazard slot after it was posted. */
    private const val WAZE_ALERT_TTL_MS = 15_000L

    /** A hazard read from a Waze notification, with the time it was posted. */
    data class WazeAlert(val type: HazardType, val message: String, val postedAtMs: Long)

    // Hà Nội until the first fix or a chosen origin moves the vehicle.
    private val _vehiclePoint = MutableStateFlow(GeoPoint(21.0285, 105.8542))
    val vehiclePoint: StateFlow<GeoPoint> = _vehiclePoint.asStateFlow()

    private val _vehicleBearing = MutableStateFlow(0f)
    val vehicleBearing: StateFlow<Float> = _vehicleBearing.asStateFlow()

    /** The last position that came from a GPS fix; a manual origin never writes it. */
    private val _lastGpsFix = MutableStateFlow<GeoPoint?>(null)
    val lastGpsFix: StateFlow<GeoPoint?> = _lastGpsFix.asStateFlow()

    private val _telemetry = MutableStateFlow(NavTelemetry())
    val telemetry: StateFlow<NavTelemetry> = _telemetry.asStateFlow()

    private val _activeRoute = MutableStateFlow<ActiveRoute?>(null)
    val activeRoute: StateFlow<ActiveRoute?> = _activeRoute.asStateFlow()

    private val _connectedWatchName = MutableStateFlow<String?>(null)
    val connectedWatchName: StateFlow<String?> = _connectedWatchName.asStateFlow()

    private val _voiceMuted = MutableStateFlow(false)
    val voiceMuted: StateFlow<Boolean> = _voiceMuted.asStateFlow()

    private val _mapTheme = MutableStateFlow(MapThemeMode.GOOGLE_BRIGHT)
    val mapTheme: StateFlow<MapThemeMode> = _mapTheme.asStateFlow()

    private val _externalMirror = MutableStateFlow<ExternalNavMirrorState?>(null)
    val externalMirror: StateFlow<ExternalNavMirrorState?> = _externalMirror.asStateFlow()

    @Volatile private var wazeAlert: WazeAlert? = null

    /** The last Waze alert while it is recent, else null. */
    val freshWazeAlert: WazeAlert?
        get() = wazeAlert?.takeIf { System.currentTimeMillis() - it.postedAtMs < WAZE_ALERT_TTL_MS }

    /** Captures the phone map for the watch frame; null while no map can be captured. */
    @Volatile var mapSnapshotProvider: (suspend () -> Bitmap?)? = null
        private set

    fun updateVehiclePose(point: GeoPoint, bearing: Float, fromGps: Boolean = false) {
        _vehicleBearing.value = bearing
        _vehiclePoint.value = point
        if (fromGps) _lastGpsFix.value = point
    }

    fun updateTelemetry(telemetry: NavTelemetry) {
        _telemetry.value = telemetry
    }

    fun setRoute(route: ActiveRoute?) {
        _activeRoute.value = route
    }

    fun setConnectedWatch(name: String?) {
        _connectedWatchName.value = name
    }

    fun setVoiceMuted(muted: Boolean) {
        _voiceMuted.value = muted
    }

    /** Moves to the next theme in declaration order, wrapping around, and returns it. */
    fun cycleMapTheme(): MapThemeMode {
        val modes = MapThemeMode.values()
        val next = modes[(_mapTheme.value.ordinal + 1) % modes.size]
        _mapTheme.value = next
        return next
    }

    fun updateExternalMirror(state: ExternalNavMirrorState?) {
        _externalMirror.value = state
    }

    fun postWazeAlert(type: HazardType, message: String) {
        wazeAlert = WazeAlert(type, message, System.currentTimeMillis())
    }

    fun setMapSnapshotProvider(provider: (suspend () -> Bitmap?)?) {
        mapSnapshotProvider = provider
    }
}
