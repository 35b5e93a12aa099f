/*
 * Keeps the phone linked to a watch and pushes navigation data to it over every available path:
 * the Wearable message API to each connected node, plus a framed byte stream over a Bluetooth
 * RFCOMM socket, or a local TCP socket when Bluetooth fails. refreshConnectedWatch tries Wear, Huawei,
 * then Bluetooth, then TCP, and publishes the first success to NavigationStateHolder and
 * lastSyncDiag. The send methods reuse the cached node IDs and always also write to a direct
 * bridge. Socket fields are shared by the bridge methods under socketLock, and each opened socket
 * gets a reader thread that turns incoming packets into service commands.
 */
package com.ixronor.watchnav.mobile.sync

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.NavTelemetry
import com.google.android.gms.wearable.Wearable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

object WearSyncManager {
    /**
     * Human-readable status of the last connection step, volatile so other threads read the latest
     * value; only this object writes it.
     */
    @Volatile var lastSyncDiag = "Đang tìm đồng hồ..."
        private set
    /**
     * Time of the last Bluetooth connect attempt, used to throttle retries to one every 3500 ms
     * unless forced.
     */
    private var lastBtAttemptMs = 0L
    // Khóa chung cho socket BT và TCP
    private val socketLock = Any()
    /**
     * btSocket, btOut and btDeviceName are set together on a successful connect and cleared
     * together by closeBtBridge.
     */
    private var btSocket: BluetoothSocket? = null
    private var btOut: DataOutputStream? = null
    private var btDeviceName: String? = null
    /**
     * bridgeSocket and bridgeOut follow the same pairing for the TCP bridge and are cleared by
     * closeTcpBridge.
     */
    private var bridgeSocket: Socket? = null
    private var bridgeOut: DataOutputStream? = null
    private var lastNodeRefreshMs = 0L
    /**
     * IDs of the connected Wear nodes from the last refresh; an empty list makes the send methods
     * use only the direct bridges.
     */
    @Volatile private var cachedNodeIds: List<String> = emptyList()

    /**
     * Returns the display name of the first transport that works and pushes it to
     * NavigationStateHolder, or clears the state holder and returns null when all three fail.
     */
    suspend fun refreshConnectedWatch(context: Context, force: Boolean = false): String? {
        return withContext(Dispatchers.IO) {
            val watchName = try {
                // Any failure of the node query, such as missing Play services, is caught and
                // yields null, so control falls through to the Bluetooth bridge.
                val nodes = Wearable.getNodeClient(context).connectedNodes.await()
                cachedNodeIds = nodes.map { it.id }
                lastNodeRefreshMs = System.currentTimeMillis()
                nodes.firstOrNull()?.displayName
            } catch (_: Exception) {
                null
            }

            if (watchName != null) {
                lastSyncDiag = "WearOS OK"
                NavigationStateHolder.setConnectedWatch(watchName)
                return@withContext watchName
            }

            val huaweiName = HuaweiWearSyncManager.refreshConnectedWatch(context, force)
            if (huaweiName != null) {
                lastSyncDiag = HuaweiWearSyncManager.lastSyncDiag
                NavigationStateHolder.setConnectedWatch(huaweiName)
                return@withContext huaweiName
            }

            // force bypasses the 3500 ms Bluetooth retry throttle, so a user-triggered refresh
            // attempts a connection immediately.
            val btName = ensureBluetoothBridge(context, force = force)
            if (btName != null) {
                lastSyncDiag = "BT OK"
                NavigationStateHolder.setConnectedWatch(btName)
                return@withContext btName
            }

            if (ensureTcpBridge(context)) {
                lastSyncDiag = "TCP Emulator OK"
                NavigationStateHolder.setConnectedWatch("Wear OS (Máy ảo)")
                return@withContext "Wear OS (Máy ảo)"
            }

            NavigationStateHolder.setConnectedWatch(null)
            null
        }
    }

    /**
     * In both branches the packet goes to the direct bridges and to Garmin and Huawei; the Wear
     * branch also messages each node first.
     */
    suspend fun sendTelemetry(context: Context, telemetry: NavTelemetry) {
        withContext(Dispatchers.IO) {
            val bytes = telemetry.toJsonBytes()
            ensureNodes(context)
            if (cachedNodeIds.isEmpty()) {
                sendViaDirectBridges(context, 1, bytes)
                GarminSyncManager.sendTelemetry(context, telemetry)
                HuaweiWearSyncManager.sendTelemetry(context, telemetry)
            } else {
                val msgClient = Wearable.getMessageClient(context)
                for (nodeId in cachedNodeIds) {
                    // Each node's failure is swallowed on its own, so one unreachable node does
                    // not stop delivery to the others.
                    try { msgClient.sendMessage(nodeId, "/nav/telemetry", bytes).await() } catch (_: Throwable) {}
                }
                sendViaDirectBridges(context, 1, bytes)
                GarminSyncManager.sendTelemetry(context, telemetry)
                HuaweiWearSyncManager.sendTelemetry(context, telemetry)
            }
        }
    }

    suspend fun sendMapFrame(context: Context, webpBytes: ByteArray) {
        withContext(Dispatchers.IO) {
            ensureNodes(context)
            if (cachedNodeIds.isEmpty()) {
                sendViaDirectBridges(context, 2, webpBytes)
                HuaweiWearSyncManager.sendMapFrame(context, webpBytes)
            } else {
                val msgClient = Wearable.getMessageClient(context)
                for (nodeId in cachedNodeIds) {
                    try { msgClient.sendMessage(nodeId, "/nav/map_frame", webpBytes).await() } catch (_: Throwable) {}
                }
                sendViaDirectBridges(context, 2, webpBytes)
                HuaweiWearSyncManager.sendMapFrame(context, webpBytes)
            }
        }
    }

    suspend fun sendHeartbeat(context: Context) {
        withContext(Dispatchers.IO) {
            // The heartbeat carries one byte, so on a direct bridge it becomes a 6-byte packet:
            // 0x04, then 00 00 00 01, then 0x01.
            val payload = byteArrayOf(0x01)
            ensureNodes(context)
            if (cachedNodeIds.isEmpty()) {
                sendViaDirectBridges(context, 4, payload)
            } else {
                val msgClient = Wearable.getMessageClient(context)
                for (nodeId in cachedNodeIds) {
                    try { msgClient.sendMessage(nodeId, "/nav/heartbeat", payload).await() } catch (_: Throwable) {}
                }
                sendViaDirectBridges(context, 4, payload)
            }
        }
    }

    /**
     * Refreshes Wear nodes only when no bridge socket is connected, no node is cached and more
     * than 10 seconds have passed since the last refresh. For example, a refresh at 20000 ms
     * blocks the next one until after 30000 ms.
     */
    private suspend fun ensureNodes(context: Context) {
        val bridgeHealthy = btSocket?.isConnected == true || bridgeSocket?.isConnected == true
        if (bridgeHealthy) return
        val now = System.currentTimeMillis()
        if (cachedNodeIds.isEmpty() && now - lastNodeRefreshMs > 10_000L) {
            // The timestamp is set before the refresh, so a slow or failing refresh still holds
            // the 10-second gap.
            lastNodeRefreshMs = now
            refreshConnectedWatch(context)
        }
    }

    /**
     * Returns the cached name while the socket is connected. Otherwise it checks permission,
     * throttle, adapter and bonding in turn, then tries bonded devices in ranked order until one
     * connects.
     */
    private fun ensureBluetoothBridge(context: Context, force: Boolean = false): String? {
        synchronized(socketLock) {
            if (btSocket?.isConnected == true) return btDeviceName

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) {
                lastSyncDiag = "Thiếu quyền Bluetooth"
                return null
            }

            val now = System.currentTimeMillis()
            // For example, a failed attempt at 10000 ms makes a call at 12000 ms return null
            // without trying, since 2000 is less than 3500.
            if (!force && now - lastBtAttemptMs < 3500) return null
            lastBtAttemptMs = now

            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                lastSyncDiag = "Máy không có BT"
                return null
            }
            if (!adapter.isEnabled) {
                lastSyncDiag = "Chưa bật Bluetooth"
                return null
            }

            val bonded = runCatching { adapter.bondedDevices }.getOrNull()?.toList().orEmpty()
            if (bonded.isEmpty()) {
                lastSyncDiag = "Chưa ghép đôi BT"
                return null
            }

            // Discovery is cancelled before connecting because an ongoing discovery slows RFCOMM
            // connections.
            runCatching { if (adapter.isDiscovering) adapter.cancelDiscovery() }

            // Ưu tiên thiết bị đeo, rồi tới tên giống đồng hồ
            val ordered = bonded.sortedByDescending { dev ->
                val n = dev.name?.lowercase().orEmpty()
                // Scores are 3 for a wearable device class, 2 for a name containing a watch-like
                // word, and 0 otherwise. A bonded "Galaxy Watch4" without the wearable class
                // scores 2 and comes before a score-0 headset. sortedByDescending is stable, so
                // ties keep bond order.
                when {
                    dev.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.WEARABLE -> 3
                    listOf("watch", "wear", "galaxy", "pixel", "ticwatch", "huawei", "xiaomi", "oppo", "band").any { n.contains(it) } -> 2
                    else -> 0
                }
            }

            val uuid = UUID.fromString("8e4c2a10-6b9d-4c11-9f88-5566778899aa")
            var lastError = "Chưa mở app trên ĐH"

            // On each failure the socket is closed and the next device is tried; only the last
            // error message is kept for the diagnostic.
            for (device in ordered) {
                var socket: BluetoothSocket? = null
                try {
                    socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                    socket.connect()
                    btSocket = socket
                    btOut = DataOutputStream(socket.outputStream)
                    val deviceName = "${device.name ?: "Watch"} (BT)"
                    btDeviceName = deviceName
                    lastSyncDiag = "BT OK"
                    // The reader thread shares this socket; when its stream ends it closes the
                    // socket and clears the Bluetooth fields if they still hold it.
                    listenReverseCommands(context.applicationContext, socket.inputStream, socket) {
                        synchronized(socketLock) { if (btSocket === socket) closeBtBridge() }
                    }
                    NavigationStateHolder.setConnectedWatch(deviceName)
                    return deviceName
                } catch (e: Exception) {
                    // The message is cut to 28 characters, so the status stays short, as in
                    // "BT(3): " followed by that text.
                    lastError = e.message?.take(28) ?: "Lỗi kết nối BT"
                    runCatching { socket?.close() }
                }
            }

            lastSyncDiag = "BT(${ordered.size}): $lastError"
            return null
        }
    }

    /**
     * Returns true if a socket is already open and connected. Otherwise it tries each candidate
     * host in order and keeps the first connection.
     */
    private fun ensureTcpBridge(context: Context): Boolean {
        synchronized(socketLock) {
            if (bridgeSocket?.isConnected == true && bridgeSocket?.isClosed == false) return true

            // The system property watchnav.bridgeHosts (comma-separated) replaces the default list.
            val candidates = System.getProperty("watchnav.bridgeHosts")?.split(',')
                ?: listOf("127.0.0.1", "10.0.2.2")
            for (host in candidates) {
                try {
                    val socket = Socket()
                    // Nagle's algorithm is turned off so small packets such as heartbeats are sent
                    // immediately rather than batched.
                    socket.tcpNoDelay = true
                    // Each host gets a 300 ms connect timeout, so two failing hosts cost about 600
                    // ms under the lock.
                    socket.connect(InetSocketAddress(host, 19890), 300)
                    bridgeSocket = socket
                    bridgeOut = DataOutputStream(socket.outputStream)
                    listenReverseCommands(context.applicationContext, socket.inputStream, socket) {
                        synchronized(socketLock) { if (bridgeSocket === socket) closeTcpBridge() }
                    }
                    NavigationStateHolder.setConnectedWatch("Wear OS (Máy ảo)")
                    return true
                } catch (_: Exception) { }
            }
            return false
        }
    }

    /**
     * Prefers Bluetooth and returns after the first successful write. A failed write closes that
     * bridge, and the same packet is then tried on TCP. The nested ensure calls also take
     * socketLock, which works because JVM monitors are reentrant.
     */
    private fun sendViaDirectBridges(context: Context, packetType: Byte, data: ByteArray) {
        synchronized(socketLock) {
            if (ensureBluetoothBridge(context) != null) {
                if (writePacket(btOut, packetType, data)) return
                closeBtBridge()
            }
            if (ensureTcpBridge(context)) {
                if (writePacket(bridgeOut, packetType, data)) return
                closeTcpBridge()
            }
        }
    }

    /**
     * Frames a packet as one type byte, a 4-byte big-endian length, then the payload. It returns
     * false on a null stream or any write error, and the caller then closes the bridge.
     */
    private fun writePacket(out: DataOutputStream?, packetType: Byte, data: ByteArray): Boolean {
        if (out == null) return false
        return try {
            out.writeByte(packetType.toInt())
            out.writeInt(data.size)
            out.write(data)
            out.flush()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Close errors are ignored, and the fields are always nulled, so the next
     * ensureBluetoothBridge call reconnects.
     */
    private fun closeBtBridge() {
        runCatching { btSocket?.close() }
        btSocket = null
        btOut = null
        btDeviceName = null
    }

    private fun closeTcpBridge() {
        runCatching { bridgeSocket?.close() }
        bridgeSocket = null
        bridgeOut = null
    }

    /**
     * Starts a daemon thread that reads framed packets until the stream fails, so it never keeps
     * the process alive. closer is the socket itself and onClosed clears the matching bridge
     * fields.
     */
    private fun listenReverseCommands(
        appContext: Context,
        inStream: java.io.InputStream,
        closer: java.io.Closeable,
        onClosed: () -> Unit
    ) {
        Thread {
            try {
                val dis = DataInputStream(inStream)
                while (true) {
                    val type = dis.readByte()
                    val length = dis.readInt()
                    // Only payloads of 1 to 4096 bytes are read into a buffer.
                    if (length in 1..4096) {
                        val payload = ByteArray(length)
                        dis.readFully(payload)
                        // Type 3 carries a UTF-8 command string from the watch; other types are
                        // read and ignored.
                        if (type == 3.toByte()) {
                            val cmd = String(payload, StandardCharsets.UTF_8)
                            handleRemoteCommand(appContext, cmd)
                        }
                    }
                }
            } catch (_: Exception) {
                // Any exception, including EOF when the peer disconnects, ends the loop, closes
                // the socket and clears the bridge state.
                runCatching { closer.close() }
                onClosed()
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Maps a command string to a NavigationForegroundService action and delivers it with
     * startService; unknown strings are ignored.
     */
    fun handleRemoteCommand(appContext: Context, cmd: String) {
        when (cmd) {
            "MUTE_VOICE" -> {
                val intent = Intent(appContext, NavigationForegroundService::class.java).apply {
                    action = NavigationForegroundService.ACTION_MUTE_VOICE
                }
                appContext.startService(intent)
            }
            "UNMUTE_VOICE" -> {
                val intent = Intent(appContext, NavigationForegroundService::class.java).apply {
                    action = NavigationForegroundService.ACTION_UNMUTE_VOICE
                }
                appContext.startService(intent)
            }
            "STOP_NAV" -> {
                val intent = Intent(appContext, NavigationForegroundService::class.java).apply {
                    action = NavigationForegroundService.ACTION_STOP
                }
                appContext.startService(intent)
            }
        }
    }

}
