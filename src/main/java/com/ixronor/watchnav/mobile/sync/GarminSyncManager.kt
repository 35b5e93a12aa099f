/*
 * Pushes navigation telemetry from the phone to Connect IQ watches. ensureInit creates and
 * initialises the ConnectIQ instance once, and the listener it registers turns sdkReady on and
 * off. sendTelemetry calls ensureInit and returns while the instance is missing or not ready.
 * Otherwise it packs the telemetry into a map with short keys and sends it to every connected
 * device.
 */
package com.ixronor.watchnav.mobile.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.NavTelemetry
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp

/**
 * Sync điện thoại → đồng hồ Garmin (Connect IQ SDK).
 */
object GarminSyncManager {

    // UUID app ConnectIQ
    private const val GARMIN_APP_ID = "00000000-0000-0000-0000-000000000000"

    /**
     * Set inside ensureInit; stays null if getInstance throws.
     */
    @Volatile private var connectIQ: ConnectIQ? = null

    /**
     * Never cleared, so the init body runs at most once per process, even when initialisation
     * fails.
     */
    @Volatile private var initStarted = false
    @Volatile private var sdkReady = false

    private val iqApp = IQApp(GARMIN_APP_ID)

    fun ensureInit(context: Context) {
        if (initStarted) return
        // A second check inside the lock stops two threads that both passed the first check from
        // both initialising.
        synchronized(this) {
            if (initStarted) return
            initStarted = true
            // The SDK's set-up makes a Handler, so it runs on the main thread: the senders call
            // from IO threads, which have no Looper. Exceptions from getInstance or initialize are
            // swallowed.
            Handler(Looper.getMainLooper()).post { runCatching {
                ConnectIQ.getInstance(
                    context.applicationContext,
                    ConnectIQ.IQConnectType.WIRELESS,
                ).also { iq ->
                    connectIQ = iq
                    iq.initialize(context.applicationContext, true, object : ConnectIQ.ConnectIQListener {
                        override fun onSdkReady() { sdkReady = true }
                        override fun onInitializeError(status: ConnectIQ.IQSdkErrorStatus?) { sdkReady = false }
                        override fun onSdkShutDown() { sdkReady = false }
                    })
                }
            } }
        }
    }

    fun sendTelemetry(context: Context, t: NavTelemetry) {
        ensureInit(context)
        val ciq = connectIQ ?: return
        // Messages sent before onSdkReady are dropped, not queued.
        if (!sdkReady) return

        // Gửi tới mọi đồng hồ đang kết nối.
        val msg = hashMapOf(
            "nav" to t.isNavigating,
            "m" to t.maneuver.ordinal,
            "sd" to t.stepDistanceMeters,
            "st" to t.streetName,
            "spd" to t.speedKmh,
            "lim" to t.speedLimitKmh,
            "rem" to t.remainingMeters,
            "eta" to (t.etaMinutes * 60), // phút → giây
            "hz" to t.hazardType.watchCode(),
            "hzd" to t.hazardDistanceMeters,
        )

        runCatching {
            // This return leaves sendTelemetry when there is no device list.
            val devices = ciq.connectedDevices ?: return
            for (device in devices) {
                // Each device has its own runCatching, so one failed send does not stop the
                // others; the null listener means the send result is never checked.
                runCatching { ciq.sendMessage(device, iqApp, msg, null) }
            }
        }
        // Lỗi khi gửi → bỏ qua im lặng.
    }
}

/**
 * The hazard code every watch link sends under "hz". These codes, and the ManeuverType ordinal
 * sent under "m", are what the watch reads; unlisted types send 0. Reordering either enum or this
 * table changes their meaning on the watch.
 */
internal fun HazardType.watchCode(): Int = when (this) {
    HazardType.SPEED_CAMERA -> 1
    HazardType.RED_LIGHT_CAMERA -> 2
    HazardType.TRAFFIC_LIGHT -> 3
    HazardType.WAZE_POLICE -> 4
    HazardType.WAZE_HAZARD -> 5
    HazardType.OFF_ROUTE -> 6
    else -> 0
}
