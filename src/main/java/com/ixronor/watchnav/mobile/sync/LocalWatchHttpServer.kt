/*
 * Answers each loopback connection with one HTTP response carrying the latest navigation telemetry
 * as JSON, then closes it, without reading the request. start() and stop() share running and
 * serverSocket: stop() closes the socket to break the blocked accept(), and the loop calls stop()
 * on exit only while the socket is still its own.
 */
package com.ixronor.watchnav.mobile.sync

import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.NavTelemetry
import java.io.BufferedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Serves the current navigation telemetry as JSON over HTTP on the loopback address (port 18765).
 */
object LocalWatchHttpServer {
    private const val PORT = 18765
    @Volatile private var running = false
    @Volatile private var serverSocket: ServerSocket? = null

    fun start() {
        // A second start() while the flag is set returns without opening another socket.
        if (running) return
        running = true
        thread(name = "WatchHttpBridge", isDaemon = true) {
            var socket: ServerSocket? = null
            try {
                socket = ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"))
                serverSocket = socket
                while (running) {
                    val client = socket.accept()
                    try {
                        client.soTimeout = 1_500
                        val body = buildTelemetryJson(NavigationStateHolder.telemetry.value).toByteArray(Charsets.UTF_8)
                        val headers = buildString {
                            append("HTTP/1.1 200 OK\r\n")
                            append("Content-Type: application/json; charset=utf-8\r\n")
                            append("Access-Control-Allow-Origin: *\r\n")
                            append("Cache-Control: no-store\r\n")
                            // Uses the UTF-8 byte count rather than the string length, since
                            // street or hazard text can hold multi-byte characters.
                            append("Content-Length: ${body.size}\r\n")
                            append("Connection: close\r\n\r\n")
                        }.toByteArray(Charsets.US_ASCII)
                        BufferedOutputStream(client.getOutputStream()).use { out ->
                            out.write(headers)
                            out.write(body)
                            out.flush()
                        }
                    } catch (_: Exception) {
                    } finally {
                        // Closing in finally, after the per-client catch, keeps a failed write
                        // from ending the accept loop or leaving the connection open.
                        runCatching { client.close() }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // After a stop() and a new start(), serverSocket is the new thread's; leave it.
                if (serverSocket === socket) stop()
            }
        }
    }

    fun stop() {
        running = false
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    private fun buildTelemetryJson(t: NavTelemetry): String {
        return JSONObject().apply {
            // "m" is the enum position, so reordering the maneuver enum changes what clients
            // receive.
            put("nav", t.isNavigating); put("m", t.maneuver.ordinal); put("sd", t.stepDistanceMeters)
            put("si", t.stepIndex); put("st", t.streetName); put("spd", t.speedKmh)
            // ETA goes out in seconds: etaMinutes 4 becomes 240.
            put("lim", t.speedLimitKmh); put("rem", t.remainingMeters); put("eta", t.etaMinutes * 60)
            put("hz", t.hazardType.watchCode()); put("hzd", t.hazardDistanceMeters); put("hzt", t.hazardText)
        }.toString()
    }
}
