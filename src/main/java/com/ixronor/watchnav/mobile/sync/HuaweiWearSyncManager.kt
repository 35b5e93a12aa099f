/*
 * Sends navigation telemetry and map images from the phone to a connected Huawei watch over Wear
 * Engine peer-to-peer messaging, and passes commands from the watch on to WearSyncManager. Public
 * calls run on the IO dispatcher and go through connectedDevice, which caches the found watch for
 * eight seconds, then through configurePeer, which points the P2P client at the watch app's bundle
 * and fingerprint. Every outcome, good or bad, is written to lastSyncDiag as readable text.
 * appContext is stored by each public call, and the command receiver and configurePeer read it, so
 * the receiver only forwards commands once one of these calls has run.
 *
 * Turns an HMS Task into a suspending call: await resumes with the task's result on success and
 * rethrows its exception on failure.
 */
package com.ixronor.watchnav.mobile.sync

import android.app.Activity
import android.content.Context
import com.ixronor.watchnav.shared.NavTelemetry
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hmf.tasks.Task
import com.huawei.wearengine.HiWear
import com.huawei.wearengine.auth.AuthCallback
import com.huawei.wearengine.auth.Permission
import com.huawei.wearengine.device.Device
import com.huawei.wearengine.p2p.Message
import com.huawei.wearengine.p2p.Receiver
import com.huawei.wearengine.p2p.SendCallback
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Bridge Task<T> (HMS hmf-tasks) → coroutine
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
}

object HuaweiWearSyncManager {

    /**
     * Throttle window for telemetry: if the last send started at 1000 ms, a call at 1500 ms is
     * dropped because 500 < 700.
     */
    private const val TELEMETRY_MIN_INTERVAL_MS = 700L
    private const val MAP_MIN_INTERVAL_MS = 1200L

    // Bundle name and signing fingerprint of the watch HAP; an empty fingerprint disables sending.
    private fun getWearableBundle(): String = "com.ixronor.watchnav"
    private fun getWearableFingerprint(): String =
        "".trim().replace(":", "")

    /**
     * Start times of the last accepted sends, shared by concurrent callers and updated with
     * compareAndSet so that only one caller claims each throttle slot.
     */
    private val lastTelemetryMs = AtomicLong(0L)
    private val lastMapMs = AtomicLong(0L)
    /**
     * Separate locks let a slow map transfer run without blocking telemetry. Each is taken with
     * tryLock, so a busy sender makes new calls return at once instead of waiting.
     */
    private val sendMutex = Mutex()
    private val mapMutex = Mutex()

    @Volatile private var cachedDevice: Device? = null
    @Volatile private var lastDiscoveryMs: Long = 0L
    @Volatile private var appContext: Context? = null
    /**
     * UUID of the watch whose command receiver registered successfully, used so the same device is
     * not registered twice.
     */
    @Volatile private var receiverDeviceUuid: String? = null
    private val receiverLock = Any()

    @Volatile
    var lastSyncDiag: String = "Huawei chưa kiểm tra"
        private set

    /**
     * Only messages of type 1 with a non-blank UTF-8 text payload reach
     * WearSyncManager.handleRemoteCommand. The command is dropped if appContext has not been set
     * yet.
     */
    private val commandReceiver = object : Receiver {
        override fun onReceiveMessage(message: Message) {
            if (message.type != 1) return
            val payload = message.data ?: return
            val command = try {
                String(payload, Charsets.UTF_8).trim()
            } catch (_: Throwable) {
                ""
            }
            if (command.isBlank()) return
            val app = appContext ?: return
            WearSyncManager.handleRemoteCommand(app, command)
        }
    }

    /**
     * Shared by all sends. It does not complete or cancel anything and only records a non-success
     * result code in lastSyncDiag.
     */
    private val sendResultCallback = object : SendCallback {
        override fun onSendResult(resultCode: Int) {
            // 207 is the success result code
            if (resultCode != 207) {
                lastSyncDiag = "Huawei P2P trả mã $resultCode"
            }
        }

        override fun onSendProgress(progress: Long) = Unit
    }

    /**
     * Xin quyền Huawei Health (Wear Engine).
     */
    suspend fun requestDevicePermission(activity: Activity): Boolean = try {
        val authClient = HiWear.getAuthClient(activity)
        val already = authClient.checkPermission(Permission.DEVICE_MANAGER).await() == true
        if (already) {
            true
        } else {
            suspendCancellableCoroutine { cont ->
                authClient.requestPermission(
                    object : AuthCallback {
                        override fun onOk(permissions: Array<out Permission>) {
                            if (cont.isActive) {
                                cont.resume(
                                    permissions.contains(Permission.DEVICE_MANAGER),
                                )
                            }
                        }

                        override fun onCancel() {
                            if (cont.isActive) cont.resume(false)
                        }
                    },
                    Permission.DEVICE_MANAGER,
                ).addOnFailureListener { if (cont.isActive) cont.resume(false) }
            }
        }
    } catch (e: Exception) {
        lastSyncDiag = "Huawei Health/quyền: ${e.message?.take(48) ?: "không khả dụng"}"
        false
    }

    /**
     * Returns a label such as "Watch 4 (HarmonyOS)" for the connected watch, or null when none is
     * found. Passing force skips the eight-second device cache. Errors while registering the
     * command receiver are swallowed, so the label is returned even if registration failed.
     */
    suspend fun refreshConnectedWatch(context: Context, force: Boolean = false): String? = withContext(Dispatchers.IO) {
        appContext = context.applicationContext
        val device = connectedDevice(context.applicationContext, force) ?: return@withContext null
        runCatching { ensureCommandReceiver(context.applicationContext, device) }
        lastSyncDiag = "Huawei Wear Engine · ${device.name ?: device.model ?: "đã kết nối"}"
        "${device.name ?: device.model ?: "Huawei Watch"} (HarmonyOS)"
    }

    suspend fun sendTelemetry(context: Context, telemetry: NavTelemetry) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val last = lastTelemetryMs.get()
        if (now - last < TELEMETRY_MIN_INTERVAL_MS) return@withContext
        // The throttle slot is claimed before the lock is tried. A call that then loses tryLock
        // still uses up the slot.
        if (!lastTelemetryMs.compareAndSet(last, now)) return@withContext
        if (!sendMutex.tryLock()) return@withContext
        // An early return inside this try still runs finally, so the mutex is released on every
        // path after a successful tryLock.
        try {
            appContext = context.applicationContext
            val device = connectedDevice(context.applicationContext) ?: return@withContext
            if (!configurePeer(device)) return@withContext
            val message = Message.Builder()
                .setPayload(telemetry.toHuaweiJsonBytes())
                .build()
            HiWear.getP2pClient(context.applicationContext)
                .send(device, message, sendResultCallback)
                .await()
            lastSyncDiag = "Huawei telemetry OK · ${device.name ?: "Watch"}"
        } catch (e: Exception) {
            lastSyncDiag = "Huawei telemetry: ${e.message?.take(48) ?: "gửi lỗi"}"
        } finally {
            sendMutex.unlock()
        }
    }

    suspend fun sendMapFrame(context: Context, webpBytes: ByteArray) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val last = lastMapMs.get()
        if (now - last < MAP_MIN_INTERVAL_MS) return@withContext
        if (!lastMapMs.compareAndSet(last, now)) return@withContext
        if (!mapMutex.tryLock()) return@withContext
        // The map is sent as a file payload, so the bytes are first written to a temporary file in
        // cacheDir. The finally block deletes that file whether the send worked or not.
        var temp: File? = null
        try {
            appContext = context.applicationContext
            val device = connectedDevice(context.applicationContext) ?: return@withContext
            if (!configurePeer(device)) return@withContext
            temp = File.createTempFile("navio-harmony-map-", ".webp", context.cacheDir)
            temp.writeBytes(webpBytes)
            val message = Message.Builder()
                .setPayload(temp)
                .setDescription("navio-map.webp")
                .build()
            HiWear.getP2pClient(context.applicationContext)
                .send(device, message, sendResultCallback)
                .await()
            // Integer division rounds down, so a 1500-byte frame is reported as 1 KB.
            lastSyncDiag = "Huawei map frame OK · ${webpBytes.size / 1024} KB"
        } catch (e: Exception) {
            lastSyncDiag = "Huawei map: ${e.message?.take(48) ?: "gửi lỗi"}"
        } finally {
            temp?.delete()
            mapMutex.unlock()
        }
    }

    /**
     * Reuses the cached device only when it is still connected, force is false, and the last
     * discovery was less than 8000 ms ago. For example, a watch found at 10000 ms is reused at
     * 17000 ms, but discovery runs again at 18000 ms. Otherwise the first connected bonded device
     * is chosen. Checks on the fingerprint and on whether the app is installed only set
     * diagnostics and never block the result.
     */
    private suspend fun connectedDevice(context: Context, force: Boolean = false): Device? {
        val now = System.currentTimeMillis()
        val cached = cachedDevice
        if (cached != null && !force && cached.isConnected && now - lastDiscoveryMs < 8_000L) {
            return cached
        }
        return try {
            val discovered = HiWear.getDeviceClient(context).allBondedDevices.await()
                .orEmpty()
                .firstOrNull { it.isConnected }
            cachedDevice = discovered
            lastDiscoveryMs = now
            if (discovered == null) {
                lastSyncDiag = "Chưa có Huawei Watch kết nối trong Huawei Health"
                null
            } else {
                if (getWearableFingerprint().isBlank()) {
                    lastSyncDiag = "Thiếu fingerprint ký HAP trong local.properties"
                } else {
                    runCatching {
                        val installed = HiWear.getP2pClient(context)
                            .isAppInstalled(discovered, getWearableBundle())
                            .await()
                        if (installed != true) {
                            lastSyncDiag = "Chưa cài Navio HarmonyOS trên đồng hồ"
                        }
                    }
                }
                discovered
            }
        } catch (e: Exception) {
            // The discovery time is recorded even on failure, but the device cache is cleared, so
            // the next call searches again.
            cachedDevice = null
            lastDiscoveryMs = now
            lastSyncDiag = "Huawei Health: ${e.message?.take(48) ?: "thiếu đăng nhập/kết nối"}"
            null
        }
    }

    /**
     * Depends on appContext, which both send paths set before calling this, and returns false when
     * it is missing. The peer package and fingerprint are applied to the P2P client before each
     * send.
     */
    private fun configurePeer(device: Device): Boolean {
        if (getWearableFingerprint().isBlank()) {
            lastSyncDiag = "Thiếu fingerprint ký HAP; chưa gửi dữ liệu Huawei"
            return false
        }
        if (getWearableBundle().isBlank()) {
            lastSyncDiag = "Thiếu bundle name HAP"
            return false
        }
        val app = appContext ?: return false
        HiWear.getP2pClient(app).apply {
            setPeerPkgName(getWearableBundle())
            setPeerFingerPrint(getWearableFingerprint())
        }
        return device.isConnected
    }

    private fun ensureCommandReceiver(context: Context, device: Device) {
        if (getWearableFingerprint().isBlank() || !device.isConnected) return
        // The lock makes the UUID check and the registration call happen together. The UUID is
        // stored only in the success listener, so a failed registration is tried again on the next
        // refresh.
        synchronized(receiverLock) {
            if (receiverDeviceUuid == device.uuid) return
            val p2pClient = HiWear.getP2pClient(context)
            p2pClient.setPeerPkgName(getWearableBundle())
            p2pClient.setPeerFingerPrint(getWearableFingerprint())
            p2pClient.registerReceiver(device, commandReceiver)
                .addOnSuccessListener {
                    receiverDeviceUuid = device.uuid
                }
                .addOnFailureListener { e ->
                    lastSyncDiag = "Huawei lệnh đồng hồ: ${e.message?.take(40) ?: "đăng ký lỗi"}"
                }
        }
    }

    /**
     * Builds the compact JSON payload for the watch. The maneuver is sent by its enum ordinal, so
     * reordering that enum changes the numbers the watch receives.
     */
    private fun NavTelemetry.toHuaweiJsonBytes(): ByteArray {
        val t = this
        return JSONObject().apply {
            put("nav", t.isNavigating)
            put("m", t.maneuver.ordinal)
            put("sd", t.stepDistanceMeters)
            put("si", t.stepIndex)
            put("st", t.streetName)
            put("spd", t.speedKmh)
            put("lim", t.speedLimitKmh)
            put("rem", t.remainingMeters)
            // Converts minutes to seconds, so 12 minutes is sent as 720.
            put("eta", t.etaMinutes * 60)
            put("hz", t.hazardType.watchCode())
            put("hzd", t.hazardDistanceMeters)
            put("hzt", t.hazardText)
        }.toString().toByteArray(Charsets.UTF_8)
    }
}
