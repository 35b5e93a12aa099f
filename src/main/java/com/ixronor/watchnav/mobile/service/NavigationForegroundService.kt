/*
 * Runs live navigation as an Android foreground service. A start intent picks one of three loops:
 * real GPS, a simulated drive along the active route, or mirroring guidance from an external
 * navigation app. Each loop repeatedly calls tickAndSyncToWatch, which reads the pose, route and
 * mirror state from NavigationStateHolder, builds NavTelemetry, refreshes the notification, sends
 * telemetry to the watch, lets VoiceNavigator speak and throttles map-frame sends. The location
 * callback writes the pose on the main looper while the tick coroutine reads it on the Default
 * dispatcher. stopActiveLoops always runs before a loop starts, so only one loop job and one
 * location callback exist at a time.
 */
package com.ixronor.watchnav.mobile.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.ixronor.watchnav.mobile.MainActivity
import com.ixronor.watchnav.mobile.R
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.mobile.render.WatchCropGenerator
import com.ixronor.watchnav.mobile.state.ExternalNavMirrorState
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.OfflineVietnamData
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.mobile.sync.LocalWatchHttpServer
import com.ixronor.watchnav.mobile.sync.WearSyncManager
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * onCreate sets up the shared helpers and the notification channel once. Every start action then
 * calls startForeground before starting its loop. ACTION_STOP clears the watch and stops the
 * service.
 */
class NavigationForegroundService : Service() {

    /**
     * Intent actions for onStartCommand; the notification's stop button sends ACTION_STOP back to
     * this service.
     */
    companion object {
        const val ACTION_START_SIM = "com.ixronor.watchnav.START_SIM"
        const val ACTION_START_GPS = "com.ixronor.watchnav.START_GPS"
        /** Đồng bộ trực tiếp GG Maps / Waze. */
        const val ACTION_START_EXTERNAL_MIRROR = "com.ixronor.watchnav.START_EXTERNAL_MIRROR"
        const val ACTION_STOP = "com.ixronor.watchnav.STOP"
        const val ACTION_MUTE_VOICE = "com.ixronor.watchnav.MUTE_VOICE"
        const val ACTION_UNMUTE_VOICE = "com.ixronor.watchnav.UNMUTE_VOICE"

        /**
         * Android fixes a channel's importance and sound once the channel exists, so changing
         * these settings only takes effect under a new channel ID.
         */
        private const val CHANNEL_ID = "navio_nav_live_v2"
        private const val NOTIF_ID = 1088
    }

    /**
     * The SupervisorJob keeps one failing child (a frame send or a reroute) from cancelling the
     * tick loop. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var fusedLocation: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    private var loopJob: Job? = null
    private var frameSendJob: Job? = null
    /**
     * The last-frame fields record what the watch was last sent. They are compared every tick to
     * decide whether a new map frame is worth sending.
     */
    private var lastFrameSentMs = 0L
    internal var lastFramePosition: GeoPoint? = null
    private var lastFrameStepIdx = -1
    private var lastFrameBearing = 0f
    /**
     * Counts consecutive ticks more than 45 m from the route. A reroute is attempted from the
     * third such tick onward.
     */
    internal var offRouteSeconds = 0
    /**
     * Start time of the last reroute request, used to keep requests at least 8 s apart whether or
     * not they succeed.
     */
    private var lastRerouteMs = 0L

    /** Mốc thời gian cho Chronometer trên notification — đặt lại khi bắt đầu vòng GPS. */
    @Volatile
    private var navStartEpochMs = System.currentTimeMillis()
    /**
     * True while a reroute request is in flight. While it is set, the hazard slot shows the
     * off-route banner and no further reroute starts.
     */
    @Volatile
    internal var isRerouting = false
    /**
     * While the clock is before this time, the hazard slot keeps showing the off-route message
     * even after the vehicle is back near the line.
     */
    @Volatile
    private var offRouteBannerUntilMs = 0L

    /**
     * Written by the GPS callback on the main thread and by the playback loop, then read by each
     * tick. It gates bearing use (at least 3 km/h) and frame sending.
     */
    private var currentSpeedKmh = 0

    private var hasSpeedFromGps = false

    /**
     * Checked before asking for a map snapshot, so no capture is attempted while the screen is not
     * interactive.
     */
    private lateinit var powerManager: PowerManager

    /**
     * The channel is created here, before any onStartCommand can call startForeground with it.
     */
    override fun onCreate() {
        super.onCreate()
        fusedLocation = LocationServices.getFusedLocationProviderClient(this)
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        WatchCropGenerator.init(this)
        OfflineVietnamData.ensureLoadedAsync(this)
        VoiceNavigator.init(this)
        LocalWatchHttpServer.start()
        createChannel()
    }

    /**
     * START_STICKY lets the system restart the service with a null intent. No branch matches then,
     * so nothing starts until a new action arrives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_SIM -> {
                startForeground(NOTIF_ID, buildNotification("Đang chạy thử trên tuyến đã chọn..."))
                startRouteTestPlayback()
            }
            ACTION_START_GPS -> {
                startForeground(NOTIF_ID, buildNotification("Đang dẫn đường sang đồng hồ..."))
                startGpsLoop(isExternalMirror = false)
            }
            ACTION_START_EXTERNAL_MIRROR -> {
                startForeground(
                    NOTIF_ID,
                    buildNotification("Đang đồng bộ trực tiếp từ GG Maps / Waze...")
                )
                startGpsLoop(isExternalMirror = true)
            }
            ACTION_STOP -> stopAllAndClearWatch()
            // Mute is applied to VoiceNavigator and copied into the current telemetry, then pushed
            // straight to the watch so the flag shows without waiting for the next tick.
            ACTION_MUTE_VOICE, ACTION_UNMUTE_VOICE -> {
                val muted = intent.action == ACTION_MUTE_VOICE
                VoiceNavigator.setMuted(muted)
                val merged = NavigationStateHolder.telemetry.value.copy(isVoiceMuted = muted)
                NavigationStateHolder.updateTelemetry(merged)
                scope.launch { WearSyncManager.sendTelemetry(this@NavigationForegroundService, merged) }
            }
        }
        return START_STICKY
    }

    /**
     * Resets the chronometer base, so the notification's elapsed time counts from this GPS
     * session.
     */
    private fun startGpsLoop(isExternalMirror: Boolean) {
        stopActiveLoops()
        navStartEpochMs = System.currentTimeMillis()

        // Asks for high-accuracy fixes about every 650 ms, never faster than 400 ms, matching the
        // 650 ms tick delay below.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            650,
        ).setMinUpdateIntervalMillis(400).build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                val point = GeoPoint(loc.latitude, loc.longitude)
                hasSpeedFromGps = loc.hasSpeed()
                // The speed is in m/s, and 3.6 converts it to km/h: 10 m/s gives 36 km/h. A fix
                // without speed counts as 0 km/h.
                currentSpeedKmh = if (loc.hasSpeed()) (loc.speed * 3.6f).roundToInt() else 0
                // Below 3 km/h GPS bearing is noisy, so the previous vehicle bearing is kept and
                // the map does not spin while standing still.
                val bearing = when {
                    loc.hasBearing() && currentSpeedKmh >= 3 -> loc.bearing
                    else -> NavigationStateHolder.vehicleBearing.value
                }
                NavigationStateHolder.updateVehiclePose(point, bearing, fromGps = true)
            }
        }
        locationCallback = callback
        // Without location permission requestLocationUpdates throws a SecurityException. It is
        // swallowed here, and the loop still runs on whatever pose is already stored.
        runCatching { fusedLocation.requestLocationUpdates(request, callback, Looper.getMainLooper()) }

        // Each iteration waits for the whole tick to finish before the 650 ms delay, so the real
        // period is 650 ms plus the tick time.
        loopJob = scope.launch {
            while (isActive) {
                tickAndSyncToWatch(isExternalMirror = isExternalMirror)
                delay(650)
            }
        }
    }

    /**
     * Drives a simulated vehicle along the active route at a fixed 36 km/h, one tick every 0.5 s,
     * so each tick advances 10 m/s × 0.5 s = 5 m. It stops quietly if there is no route or fewer
     * than two points.
     */
    private fun startRouteTestPlayback() {
        stopActiveLoops()
        loopJob = scope.launch {
            val route = NavigationStateHolder.activeRoute.value ?: return@launch
            val geom = route.geometry
            if (geom.size < 2) return@launch
            var segIndex = 0
            var segPos = 0.0
            val speedKmh = 36
            val tickSec = 0.5
            while (isActive && segIndex < geom.size - 1) {
                val a = geom[segIndex]
                val b = geom[segIndex + 1]
                // The 0.5 m floor keeps repeated points from dividing by zero when computing t.
                val segLen = a.distanceToMeters(b).coerceAtLeast(0.5)
                val bearing = a.bearingTo(b)
                currentSpeedKmh = speedKmh
                val advance = speedKmh / 3.6 * tickSec
                // The position is interpolated linearly in latitude and longitude between the
                // segment ends. For example, segPos 20 on a 50 m segment gives t = 0.4.
                val t = (segPos / segLen).coerceIn(0.0, 1.0)
                val lat = a.lat + (b.lat - a.lat) * t
                val lon = a.lon + (b.lon - a.lon) * t
                NavigationStateHolder.updateVehiclePose(GeoPoint(lat, lon), bearing)
                tickAndSyncToWatch(isExternalMirror = false, isTestPlayback = true)
                segPos += advance
                // Tiến sang các đoạn kế tiếp khi quãng đã đi vượt chiều dài đoạn hiện tại.
                while (segIndex < geom.size - 1) {
                    // Example: with segPos 7 and the next segments 3 m and 10 m long, the loop
                    // skips the 3 m segment and leaves segPos 4 into the 10 m one.
                    val len = geom[segIndex].distanceToMeters(geom[segIndex + 1]).coerceAtLeast(0.5)
                    if (segPos < len) break
                    segPos -= len
                    segIndex++
                }
                delay(500)
            }
            // One last tick at 0 km/h after the route end, so the watch and notification get the
            // arrival state.
            currentSpeedKmh = 0
            tickAndSyncToWatch(isExternalMirror = false, isTestPlayback = true)
        }
    }

    /**
     * Snapshots pose, route and mirror state once at the start, so one tick works on a consistent
     * set even if the GPS callback updates them meanwhile.
     */
    private suspend fun tickAndSyncToWatch(
        isExternalMirror: Boolean,
        isTestPlayback: Boolean = false,
    ) {
        val point = NavigationStateHolder.vehiclePoint.value
        val bearing = NavigationStateHolder.vehicleBearing.value
        val route = NavigationStateHolder.activeRoute.value
        val ext = NavigationStateHolder.externalMirror.value

        // Runs as its own coroutine, so the tick does not wait for it.
        scope.launch { ensureCoveringAt(point) }

        // An active route wins over mirror data. With neither, the tick returns early and sends no
        // telemetry, no notification update and no frame.
        val telemetry = when {
            route != null -> computeRouteTelemetry(route, point, bearing, currentSpeedKmh, isTestPlayback)
            isExternalMirror && ext != null ->
                computeMirrorTelemetry(ext, point, bearing, currentSpeedKmh)
            else -> return
        }

        NavigationStateHolder.updateTelemetry(telemetry)
        // % quãng đường đã đi cho thanh tiến trình trên notification; không có tuyến (mirror) thì để 0.
        val progressPct = if (route != null && route.totalDistanceMeters > 1.0) {
            ((1.0 - telemetry.remainingMeters / route.totalDistanceMeters) * 100.0)
                .toInt()
                .coerceIn(4, 100)
        } else {
            0
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ID, buildLiveNavigationNotification(telemetry, progressPct))

        WearSyncManager.sendTelemetry(this, telemetry)
        VoiceNavigator.evaluateAndSpeak(telemetry)

        val now = System.currentTimeMillis()
        // With no previous frame, MAX_VALUE makes the movement test pass.
        val distMoved = lastFramePosition?.distanceToMeters(point) ?: Double.MAX_VALUE
        val stepChanged = telemetry.stepIndex != lastFrameStepIdx
        // angleDiff handles wraparound: 355° against 3° differs by 8°, which is enough to count as
        // a change.
        val bearingChanged = angleDiff(bearing, lastFrameBearing) >= 8f
        // Lần vẽ trước chưa có tile bản đồ thì gửi lại khung khi đủ thời gian.
        val lastRenderLackedTiles = !WatchCropGenerator.lastRenderHadTiles

        // Both telemetry builders here set isAmbientOled to false, so telemetry from this class
        // always reaches the frame logic.
        if (!telemetry.isAmbientOled) {
            // && binds tighter than ||, so a step or bearing change sends a frame at once.
            // Otherwise a frame needs movement, no prior frame or a tileless last render, and also
            // 650 ms since the last send.
            val shouldSendFrame = stepChanged ||
                bearingChanged ||
                (currentSpeedKmh >= 3 || distMoved >= 4.0 || lastFramePosition == null || lastRenderLackedTiles) &&
                now - lastFrameSentMs >= 650
            // Only one frame capture runs at a time. A skipped tick leaves the last-frame fields
            // unchanged, so the next tick checks again.
            val sendBusy = frameSendJob?.isActive == true
            if (shouldSendFrame && !sendBusy) {
                // The last-frame fields update before the capture runs, so a capture that returns
                // null still counts as sent for throttling.
                lastFrameSentMs = now
                lastFramePosition = point
                lastFrameStepIdx = telemetry.stepIndex
                lastFrameBearing = bearing
                frameSendJob = scope.launch {
                    syncMapFrame(this@NavigationForegroundService, point, bearing, route)
                }
            }
        }
    }

    /**
     * Guidance fields come straight from the external mirror state. Speed limit and hazard are
     * computed locally without a route. stepHash stands in for the step index, so a new external
     * instruction registers as a step change for frame sending.
     */
    private fun computeMirrorTelemetry(
        ext: ExternalNavMirrorState,
        pos: GeoPoint,
        bearing: Float,
        speedKmh: Int,
    ): NavTelemetry {
        // Bearing is passed only when moving at 3 km/h or more; otherwise the lookup gets null.
        val speedLimit = RoadKnowledge.speedLimitAt(pos, bearing.takeIf { speedKmh >= 3 }, route = null)
        val hazard = pickHazard(RoadKnowledge.mergedPois(null), pos, bearing, speedKmh, speedLimit)
        return NavTelemetry(
            isNavigating = true,
            maneuver = ext.maneuver,
            stepDistanceMeters = ext.distanceMeters,
            formattedStepDistOverride = ext.distanceText,
            streetName = ext.streetName,
            etaLineOverride = ext.etaLine,
            speedKmh = speedKmh,
            speedLimitKmh = speedLimit,
            hazardType = hazard.type,
            hazardText = hazard.text,
            hazardDistanceMeters = hazard.distanceM,
            isAmbientOled = false,
            stepIndex = ext.stepHash,
            sourceLabel = ext.appSource,
            isVoiceMuted = NavigationStateHolder.voiceMuted.value,
        )
    }

    /**
     * Rebuilds cumulative route distances, snaps the position onto the polyline, finds the next
     * step ahead, checks for off-route and picks a hazard. All of it is recomputed from scratch on
     * each tick.
     */
    private fun computeRouteTelemetry(
        route: ActiveRoute,
        pos: GeoPoint,
        bearing: Float,
        speedKmh: Int,
        isTestPlayback: Boolean = false,
    ): NavTelemetry {
        val geom = route.geometry
        // cumMeters[i] is the distance along the route to vertex i. Legs of 100 m and 50 m give
        // [0, 100, 150].
        val cumMeters = DoubleArray(geom.size).also { arr ->
            for (i in 1 until arr.size) arr[i] = arr[i - 1] + geom[i - 1].distanceToMeters(geom[i])
        }
        // Chiếu vị trí xe lên đoạn gần nhất của tuyến.
        var snapIndex = 0
        // A one-point route has no segments, so its snap distance is the straight distance to that
        // point.
        var snapDist = if (geom.size == 1) pos.distanceToMeters(geom[0]) else Double.MAX_VALUE
        var snapProgress = 0.0
        // Picks the segment with the smallest perpendicular distance. On a tie, the earlier
        // segment is kept.
        for (i in 0 until geom.size - 1) {
            val (dist, t) = projectOntoSegment(pos, geom[i], geom[i + 1])
            if (dist < snapDist) {
                snapDist = dist
                snapIndex = i
                snapProgress = t
            }
        }
        val segLen =
            if (snapIndex + 1 < geom.size) geom[snapIndex].distanceToMeters(geom[snapIndex + 1]) else 0.0
        // Example: snapIndex 1, t 0.4, segment 50 m gives 100 + 20 = 120 m travelled. With
        // cumMeters ending at 150, 30 m remain.
        val traveledFromStart =
            if (geom.size < 2) 0.0
            else cumMeters[snapIndex] + snapProgress * segLen

        val routeRemaining = ((cumMeters.lastOrNull() ?: 0.0) - traveledFromStart).coerceAtLeast(0.0)

        // Tìm step đầu tiên còn ở phía trước: điểm geometry gần step nhất, tìm tiếp từ điểm của step trước.
        var stepIdx = route.steps.lastIndex.coerceAtLeast(0)
        var stepRemainingMeters = routeRemaining
        var searchFrom = 0
        // Each step is matched to its nearest geometry vertex, searching only from the previous
        // step's vertex onward. Step positions therefore never go backwards along the route.
        for (i in route.steps.indices) {
            val stepLoc = route.steps[i].location
            var nearestIdx = searchFrom
            var nearestDist = Double.MAX_VALUE
            for (j in searchFrom until geom.size) {
                val dist = geom[j].distanceToMeters(stepLoc)
                if (dist < nearestDist) {
                    nearestIdx = j
                    nearestDist = dist
                }
            }
            val stepProjMeters = if (nearestIdx in cumMeters.indices) cumMeters[nearestIdx] else 0.0
            searchFrom = nearestIdx
            // Bỏ qua step đầu nếu nó nằm ngay đầu tuyến.
            if (i == 0 && stepProjMeters < 5.0 && route.steps.size > 1) continue
            // A 10 m tolerance keeps a step that was just passed as the current one. Travelled 505
            // m with a step at 500 m still shows that step at distance 0.
            if (stepProjMeters >= traveledFromStart - 10.0) {
                stepIdx = i
                stepRemainingMeters = (stepProjMeters - traveledFromStart).coerceAtLeast(0.0)
                break
            }
        }
        val step = route.steps.getOrNull(stepIdx)
        val maneuver = when {
            // Under 25 m remaining, the maneuver becomes ARRIVE and the street text becomes the
            // arrival message.
            routeRemaining < 25.0 -> ManeuverType.ARRIVE
            step != null -> step.maneuver ?: ManeuverType.STRAIGHT
            else -> ManeuverType.STRAIGHT
        }
        val streetName = when {
            maneuver == ManeuverType.ARRIVE -> "Đã đến: ${route.destinationName}"
            step != null -> step.streetName ?: route.destinationName
            else -> route.destinationName
        }

        val speedLimit = RoadKnowledge.speedLimitAt(
            pos = pos,
            bearing = bearing.takeIf { speedKmh >= 3 },
            route = route,
        )

        // Scales the route's total duration by the fraction left. For 1,200 s over 10 km with 2.5
        // km left, that is 300 s, or 5 min. It shows at least 1 min until the last 25 m.
        val remMin = if (route.totalDistanceMeters > 0.0) {
            (route.totalDurationSeconds * (routeRemaining / route.totalDistanceMeters) / 60.0)
                .roundToInt()
                .coerceAtLeast(if (routeRemaining < 25.0) 0 else 1)
        } else {
            0
        }

        val diffToLine = snapDist

        val endPoint = route.geometry.lastOrNull()
        val arrivalNearEnd = endPoint != null && pos.distanceToMeters(endPoint) < 35.0
        // Off-route means more than 45 m from the line and not within 35 m of the end; playback
        // never counts. Between 38 and 45 m the counter neither grows nor resets.
        if (!isTestPlayback && diffToLine > 45.0 && !arrivalNearEnd) {
            offRouteSeconds += 1
            // From the third consecutive off-route tick, the banner is extended 4 s and a reroute
            // is attempted. The 8 s spacing inside triggerAutoRerouteIfReady limits how often it
            // runs.
            if (offRouteSeconds >= 3) {
                offRouteBannerUntilMs = System.currentTimeMillis() + 4_000L
                triggerAutoRerouteIfReady(pos, route)
            }
        } else if (isTestPlayback || diffToLine <= 38.0) {
            offRouteSeconds = 0
        }

        // The normal hazard pick is replaced by the off-route message, carrying the distance to
        // the line, while rerouting or while the banner time lasts.
        val hazard = if (!isRerouting && System.currentTimeMillis() >= offRouteBannerUntilMs) {
            pickHazard(
                RoadKnowledge.mergedPois(route),
                pos,
                bearing,
                speedKmh,
                speedLimit,
                route,
                cumMeters,
                traveledFromStart,
            )
        } else {
            Hazard(
                HazardType.OFF_ROUTE,
                "Sai đường! Đang tính lại...",
                diffToLine.roundToInt(),
            )
        }

        return NavTelemetry(
            isNavigating = true,
            maneuver = maneuver,
            stepDistanceMeters = stepRemainingMeters.roundToInt(),
            streetName = streetName,
            etaMinutes = remMin,
            remainingMeters = routeRemaining.roundToInt(),
            speedKmh = speedKmh,
            speedLimitKmh = speedLimit,
            hazardType = hazard.type,
            hazardText = hazard.text,
            hazardDistanceMeters = hazard.distanceM,
            isAmbientOled = false,
            stepIndex = stepIdx,
            sourceLabel = "Share",
            isVoiceMuted = NavigationStateHolder.voiceMuted.value,
        )
    }

    /**
     * Projects p onto segment a→b on a flat local grid centred on p. Degree offsets become meters,
     * with longitude scaled by cos(latitude). It returns the distance to the closest point and t,
     * clamped to 0–1. A segment under about a millimetre returns the distance to a with t = 0.
     */
    private fun projectOntoSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Pair<Double, Double> {
        val meters = kotlin.math.cos(Math.toRadians(p.lat)) * 111_320.0
        val px = (a.lon - p.lon) * meters
        val py = (a.lat - p.lat) * 110_540.0
        val qx = (b.lon - p.lon) * meters
        val qy = (b.lat - p.lat) * 110_540.0
        val dx = qx - px
        val dy = qy - py
        val denom = dx * dx + dy * dy
        if (denom <= 1e-6) return hypot(px, py) to 0.0
        // A point level with the midpoint of a straight segment gives t = 0.5. A point beyond b
        // clamps to t = 1, and the distance is measured to b.
        val t = (-(px * dx + py * dy) / denom).coerceIn(0.0, 1.0)
        return hypot(px + dx * t, py + dy * t) to t
    }

    /**
     * The hazard result that fills the three hazard fields of NavTelemetry.
     */
    private data class Hazard(val type: HazardType, val text: String, val distanceM: Int)

    /**
     * Checks in a fixed priority order: overspeed, then a fresh external alert from
     * NavigationStateHolder, then the nearest camera, then a traffic light within 180 m, else
     * NONE. Example: a 50 km/h limit flags 54 km/h but not 53.
     */
    private fun pickHazard(
        pois: List<OsmPoi>,
        pos: GeoPoint,
        bearing: Float,
        speedKmh: Int,
        limit: Int,
        route: ActiveRoute? = null,
        cumMeters: DoubleArray? = null,
        progressMeters: Double = 0.0,
    ): Hazard {
        if (limit > 0 && speedKmh > limit + 3) {
            return Hazard(HazardType.OVERSPEED, "Quá tốc độ $limit km/h!", 0)
        }

        NavigationStateHolder.freshWazeAlert?.let {
            return Hazard(it.type, it.message, 0)
        }

        // Có tuyến thì chiếu POI lên tuyến để lấy khoảng cách phía trước; không có thì lọc theo khoảng cách và hướng đi.
        val geom = route?.geometry
        val candidates = pois.mapNotNull { poi ->
            val dist = pos.distanceToMeters(poi.point)
            // POIs under 10 m away are dropped, since the vehicle is already on top of them.
            if (dist < 10.0) return@mapNotNull null
            if (geom == null || geom.size < 2 || cumMeters == null) {
                // Without a usable route: when moving, a POI must be within 220 m and within 30°
                // of the heading. When stationary, any POI within 80 m counts.
                if (speedKmh >= 3) {
                    if (dist > 220.0) return@mapNotNull null
                    val angle = angleDiff(bearing, pos.bearingTo(poi.point))
                    if (angle > 30f) return@mapNotNull null
                    return@mapNotNull poi to dist.roundToInt()
                }
                if (dist > 80.0) return@mapNotNull null
                return@mapNotNull poi to dist.roundToInt()
            }

            // With a route, the POI is projected onto it. It must lie within 28 m of the line and
            // 10–240 m ahead of the vehicle's progress along the route.
            var minOff = Double.MAX_VALUE
            var progress = -1.0
            for (i in 0 until geom.size - 1) {
                val (d, t) = projectOntoSegment(poi.point, geom[i], geom[i + 1])
                if (d < minOff) {
                    minOff = d
                    val segLen = geom[i].distanceToMeters(geom[i + 1])
                    progress = cumMeters[i] + t * segLen
                }
            }
            if (minOff > 28.0) return@mapNotNull null
            val ahead = progress - progressMeters
            if (ahead !in 10.0..240.0) return@mapNotNull null
            poi to ahead.roundToInt()
        }

        /**
         * Any camera candidate wins over traffic lights, whatever their distances, and its text
         * combines the POI label with the formatted distance.
         */
        candidates
            .filter { it.first.type == HazardType.RED_LIGHT_CAMERA || it.first.type == HazardType.SPEED_CAMERA }
            .minByOrNull { it.second }
            ?.let { (poi, distance) ->
                return Hazard(poi.type, "${poi.label} · ${NavTelemetry.formatMeters(distance)}", distance)
            }

        /**
         * Traffic lights use a tighter 180 m limit than the 240 m candidate window.
         */
        candidates
            .filter { it.first.type == HazardType.TRAFFIC_LIGHT && it.second <= 180 }
            .minByOrNull { it.second }
            ?.let { (_, distance) ->
                return Hazard(
                    HazardType.TRAFFIC_LIGHT,
                    "Đèn giao thông · ${NavTelemetry.formatMeters(distance)}",
                    distance,
                )
            }

        return Hazard(HazardType.NONE, "", 0)
    }

    /**
     * Asks the snapshot provider on the main dispatcher and crops on Default. With the screen off,
     * no provider, or no snapshot within 600 ms, it draws the fallback crop instead. The result
     * may still be null if the generator returns none.
     */
    internal suspend fun captureBestCropBitmap(
        pos: GeoPoint,
        bearing: Float,
        route: ActiveRoute?,
    ): Bitmap? = withContext(Dispatchers.Main) {
        val provider = NavigationStateHolder.mapSnapshotProvider
        val shouldCapture = powerManager.isInteractive && provider != null
        // Ưu tiên ảnh chụp bản đồ đang hiển thị; không có hoặc quá 600ms thì vẽ khung dự phòng.
        val snap = if (shouldCapture) withTimeoutOrNull(600L) { provider!!() } else null
        if (snap != null) {
            withContext(Dispatchers.Default) {
                decorateRawSnapshot(snap, pos, bearing, route)
            }
        } else {
            withContext(Dispatchers.Default) {
                pocketFallbackCrop(pos, bearing, route)
            }
        }
    }

    /**
     * Smallest angle between two bearings, 0–180°. For 350° and 10°, the raw difference is 340°,
     * which becomes 20°.
     */
    private fun angleDiff(a: Float, b: Float): Float {
        var d = abs(a - b) % 360f
        if (d > 180f) d = 360f - d
        return d
    }

    /**
     * Requests a new route from the current position to the old route's last point. It returns at
     * once if a request is in flight or the last one started under 8 s ago.
     */
    private fun triggerAutoRerouteIfReady(
        currentPos: GeoPoint,
        oldRoute: ActiveRoute,
    ) {
        val finalEnd = oldRoute.geometry.lastOrNull() ?: return
        val now = System.currentTimeMillis()
        if (isRerouting || now - lastRerouteMs < 8_000L) return
        isRerouting = true
        lastRerouteMs = now
        // A routing failure leaves the old route active; autoRerouteIfReady clears isRerouting in
        // finally, so a cancelled or failed request cannot leave rerouting stuck on.
        scope.launch { autoRerouteIfReady(currentPos, finalEnd, oldRoute, this@NavigationForegroundService) }
    }

    /**
     * Cancels the loop and any frame send and resets the off-route state and voice session.
     * lastFrameStepIdx -1 makes the first tick of the next loop count as a step change. The
     * location callback is unregistered, so GPS stops updating the pose.
     */
    private fun stopActiveLoops() {
        loopJob?.cancel()
        loopJob = null
        frameSendJob?.cancel()
        frameSendJob = null
        lastFrameStepIdx = -1
        offRouteSeconds = 0
        isRerouting = false
        offRouteBannerUntilMs = 0L
        VoiceNavigator.resetSession()
        locationCallback?.let { fusedLocation.removeLocationUpdates(it) }
        locationCallback = null
    }

    /**
     * The idle telemetry is sent before stopForeground and stopSelf in the same coroutine, so the
     * watch is cleared before the service goes away.
     */
    private fun stopAllAndClearWatch() {
        stopActiveLoops()
        NavigationStateHolder.updateExternalMirror(null)
        val idle = NavTelemetry(isNavigating = false)
        NavigationStateHolder.updateTelemetry(idle)
        scope.launch {
            WearSyncManager.sendTelemetry(this@NavigationForegroundService, idle)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Loops stop before the scope is cancelled, so the location callback is removed and the HTTP
     * server started in onCreate is stopped.
     */
    override fun onDestroy() {
        stopActiveLoops()
        LocalWatchHttpServer.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The service is started only, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        // IMPORTANCE_DEFAULT để hiện ở thanh trạng thái và màn hình khóa; âm thanh và rung được tắt bên dưới.
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Dẫn đường trực tiếp Navio",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            setSound(null, null) // không phát âm thanh mỗi lần cập nhật
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Creating a channel whose ID already exists does not change its importance or sound, so
        // calling this on every onCreate is harmless.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(ch)
    }

    /**
     * Static status notification used by startForeground until the first tick replaces it.
     */
    private fun buildNotification(text: String): Notification =
        buildNotifInternal(text, "Sẵn sàng đồng bộ đồng hồ", "↑", progressPct = 0)

    /** Notification khi đang dẫn đường: hướng rẽ, tên đường, tốc độ/ETA và thanh tiến trình. */
    private fun buildLiveNavigationNotification(t: NavTelemetry, progressPct: Int): Notification {
        // Exhaustive when over ManeuverType, so adding an enum value fails to compile until a
        // label and an arrow are added here.
        val head = when (t.maneuver) {
            ManeuverType.TURN_LEFT -> "Rẽ trái"
            ManeuverType.TURN_RIGHT -> "Rẽ phải"
            ManeuverType.SLIGHT_LEFT -> "Chếch trái"
            ManeuverType.SLIGHT_RIGHT -> "Chếch phải"
            ManeuverType.SHARP_LEFT -> "Ngoặt trái"
            ManeuverType.SHARP_RIGHT -> "Ngoặt phải"
            ManeuverType.UTURN -> "Quay đầu"
            ManeuverType.ROUNDABOUT -> "Vào vòng xuyến"
            ManeuverType.ARRIVE -> "Đến nơi"
            ManeuverType.STRAIGHT -> "Đi thẳng"
        }
        val arrow = when (t.maneuver) {
            ManeuverType.TURN_LEFT -> "↰"
            ManeuverType.TURN_RIGHT -> "↱"
            ManeuverType.SLIGHT_LEFT -> "↖"
            ManeuverType.SLIGHT_RIGHT -> "↗"
            ManeuverType.SHARP_LEFT -> "⮰"
            ManeuverType.SHARP_RIGHT -> "⮱"
            ManeuverType.UTURN -> "↶"
            ManeuverType.ROUNDABOUT -> "⟳"
            ManeuverType.ARRIVE -> "🏁"
            ManeuverType.STRAIGHT -> "↑"
        }
        // A blank street name falls back to a generic word, so the headline never ends with "vào"
        // and nothing after it.
        val street = t.streetName.ifBlank { "lộ trình" }
        val line1 = "${t.formatStepDistance()} · $head vào $street"
        val line2 = "${t.speedKmh} km/h · ${t.formatEtaLine()}"
        return buildNotifInternal(line1, line2, arrow, progressPct)
    }

    /**
     * Request codes 0 and 1 keep the tap and stop PendingIntents separate. FLAG_IMMUTABLE is
     * required for PendingIntents targeting Android 12 and later.
     */
    private fun buildNotifInternal(line1: String, line2: String, arrow: String, progressPct: Int): Notification {
        val piTap = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = Intent(this, NavigationForegroundService::class.java).apply {
            action = ACTION_STOP
        }
        val piStop = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val views = RemoteViews(packageName, R.layout.notif_navio_live).apply {
            setTextViewText(R.id.tvNotifHeadline, line1)
            setTextViewText(R.id.tvNotifSub, line2)
            setTextViewText(R.id.tvNotifArrow, arrow)
            // Progress is clamped again here, since buildNotification passes 0 and callers could
            // pass values outside 0–100.
            setProgressBar(R.id.pbNotifRoute, 100, progressPct.coerceIn(0, 100), false)
        }

        // setOnlyAlertOnce and setSilent keep the per-tick updates quiet. setWhen with the
        // chronometer shows time elapsed since navStartEpochMs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nav_pill)
            .setContentTitle(line1)
            .setContentText(line2)
            .setCustomContentView(views)
            .setCustomBigContentView(views)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xFF1A73E8.toInt())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setUsesChronometer(true)
            .setWhen(navStartEpochMs)
            .setContentIntent(piTap)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dừng dẫn đường", piStop)
            .build()
    }
}
