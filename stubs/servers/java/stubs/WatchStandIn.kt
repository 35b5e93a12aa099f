/*
 * Stand-in for the watch at the far end of the phone's TCP bridge: listens on 127.0.0.1:19890,
 * reads the framed packets the phone writes (type byte, big-endian length, payload) and can send
 * a command packet (type 3) back, as the watch app does for mute, unmute and stop.
 */
package stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

object WatchStandIn {
    class Packet(val type: Int, val payload: ByteArray)

    val received = CopyOnWriteArrayList<Packet>()
    @Volatile private var peer: Socket? = null
    private var server: ServerSocket? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val s = ServerSocket(19890, 4, InetAddress.getByName("127.0.0.1"))
        server = s
        Thread({
            while (true) {
                val socket = runCatching { s.accept() }.getOrNull() ?: break
                peer = socket
                Thread({ read(socket) }, "watch-stand-in-reader").apply { isDaemon = true }.start()
            }
        }, "watch-stand-in").apply { isDaemon = true }.start()
    }

    private fun read(socket: Socket) {
        runCatching {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                val type = input.readUnsignedByte()
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                received += Packet(type, payload)
            }
        }
    }

    /** Hangs up, as a watch leaving range does, and forgets what was received. */
    fun reset() {
        peer?.let { runCatching { it.close() } }
        peer = null
        received.clear()
    }

    /** Sends one command string to the phone, framed as a type 3 packet. */
    fun sendCommand(command: String) {
        val bytes = command.toByteArray(Charsets.UTF_8)
        val out = DataOutputStream((peer ?: error("the phone is not connected")).getOutputStream())
        synchronized(this) {
            out.writeByte(3); out.writeInt(bytes.size); out.write(bytes); out.flush()
        }
    }
}
