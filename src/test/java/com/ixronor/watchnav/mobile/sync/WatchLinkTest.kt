/*
 * Covers the link between the phone and a watch. WearSyncManager finds a watch through Wear OS,
 * Huawei or the TCP bridge, and sends telemetry, map frames and heartbeats either on Wearable
 * message paths or as type-tagged packets. Commands coming back from the watch become
 * NavigationForegroundService intents. The tests also cover the status chip that opens
 * notification-listener settings and the notification listener that ends mirroring.
 * nextServiceAction takes one started-service intent from the application shadow, so each call
 * consumes exactly one command.
 */
package com.ixronor.watchnav.mobile.sync

import android.app.Notification
import android.content.Intent
import android.service.notification.StatusBarNotification
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.ixronor.watchnav.mobile.MainActivity
import com.ixronor.watchnav.mobile.TestApp
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.service.WazeNotificationListener
import com.ixronor.watchnav.mobile.state.ExternalNavMirrorState
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import stubs.WatchStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test, so the stand-ins are shared
class WatchLinkTest {
    @Before
    fun setUp() = TestApp.setUp()

    private fun nextServiceAction(): String? {
        var action: String? = null
        // nextStartedService removes the intent it returns, so its action is captured inside the
        // condition.
        TestApp.waitUntil("a service intent") { shadowOf(TestApp.app).nextStartedService?.also { action = it.action } != null }
        return action
    }

    @Test
    fun the_watch_is_found_after_wear_os_and_huawei_on_the_tcp_bridge() {
        val name = runBlocking { WearSyncManager.refreshConnectedWatch(TestApp.app, force = true) }
        // TestApp.setUp unpairs every Wear OS node, so the watch is found on the TCP bridge.
        assertEquals("Wear OS (Máy ảo)", name)
        assertEquals("TCP Emulator OK", WearSyncManager.lastSyncDiag)
        // The diagnostics record each path's outcome: the bridge answered, and Huawei Health has
        // no watch connected.
        assertEquals("Chưa có Huawei Watch kết nối trong Huawei Health", HuaweiWearSyncManager.lastSyncDiag)
        assertEquals(name, NavigationStateHolder.connectedWatchName.value)
    }

    @Test
    fun a_paired_wear_os_watch_is_named_and_gets_telemetry_and_frames_on_their_paths() {
        // A paired node makes the Wearable path the one used, and the node's name becomes the
        // watch name.
        val watch = Wearable.pair("node-1", "Pixel Watch 2")
        val name = runBlocking { WearSyncManager.refreshConnectedWatch(TestApp.app, force = true) }
        assertEquals("Pixel Watch 2", name)
        assertEquals(name, NavigationStateHolder.connectedWatchName.value)
        val t = NavTelemetry(isNavigating = true, maneuver = ManeuverType.TURN_RIGHT, streetName = "Phố Hàng Bài")
        runBlocking {
            WearSyncManager.sendTelemetry(TestApp.app, t)
            WearSyncManager.sendMapFrame(TestApp.app, byteArrayOf(7))
        }
        // Messages arrive in send order, on their separate paths.
        assertEquals(listOf("/nav/telemetry", "/nav/map_frame"), watch.received.map { it.path })
        assertEquals(t, NavTelemetry.fromJsonBytes(watch.received[0].data))
        // The frame bytes are delivered unchanged.
        assertEquals(listOf<Byte>(7), watch.received[1].data.toList())
    }

    @Test
    fun packets_are_framed_by_type_and_length() {
        val t = NavTelemetry(isNavigating = true, maneuver = ManeuverType.ROUNDABOUT, streetName = "Vòng xuyến Kim Liên")
        runBlocking {
            WearSyncManager.sendTelemetry(TestApp.app, t)
            WearSyncManager.sendMapFrame(TestApp.app, byteArrayOf(1, 2, 3))
            WearSyncManager.sendHeartbeat(TestApp.app)
        }
        // Packets are received in the background, so the test waits until all three have been
        // read.
        TestApp.waitUntil("three packets") { WatchStandIn.received.size >= 3 }
        val (telemetry, frame, heartbeat) = WatchStandIn.received.toList()
        assertEquals(1, telemetry.type)
        assertEquals(t, NavTelemetry.fromJsonBytes(telemetry.payload))
        assertEquals(2, frame.type)
        assertEquals(listOf<Byte>(1, 2, 3), frame.payload.toList())
        // A heartbeat is packet type 4 with a single byte, 1.
        assertEquals(4, heartbeat.type)
        assertEquals(listOf<Byte>(1), heartbeat.payload.toList())
    }

    @Test
    fun watch_commands_reach_the_service_over_the_bridge_and_the_wear_listener() {
        // The watch link is refreshed before the watch sends commands over it.
        runBlocking { WearSyncManager.refreshConnectedWatch(TestApp.app, force = true) }
        WatchStandIn.sendCommand("MUTE_VOICE")
        // Each command string arrives as the matching service action.
        assertEquals(NavigationForegroundService.ACTION_MUTE_VOICE, nextServiceAction())
        WatchStandIn.sendCommand("UNMUTE_VOICE")
        assertEquals(NavigationForegroundService.ACTION_UNMUTE_VOICE, nextServiceAction())

        val wear = Robolectric.buildService(MobileWearCommandService::class.java).create().get()
        wear.onMessageReceived(message("/nav/other", "STOP_NAV"))
        wear.onMessageReceived(message("/nav/command", "STOP_NAV"))
        // Only the /nav/command path is acted on. The same text on /nav/other starts nothing.
        assertEquals(NavigationForegroundService.ACTION_STOP, nextServiceAction())
        // The queue is now empty, so the ignored message produced no intent.
        assertNull(shadowOf(TestApp.app).nextStartedService)
    }

    @Test
    fun the_status_chip_opens_listener_settings_until_the_listener_is_on() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The chip shows the watch name followed by a prompt, because the notification listener is
        // not enabled.
        TestApp.waitUntil("the watch name") { activity.binding.tvStatusChip.text.startsWith("Wear OS (Máy ảo) · Chạm bật GMap") }
        activity.binding.tvStatusChip.performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun the_notification_listener_ends_the_mirror_when_guidance_goes_away() {
        val listener = Robolectric.buildService(WazeNotificationListener::class.java).create().get()
        val other = StatusBarNotification("com.example.chat", "", 1, null, 0, 0, Notification(), android.os.Process.myUserHandle(), null, 0L)
        // A notification from an unrelated package leaves the mirror unset.
        listener.onNotificationPosted(other)
        assertNull(NavigationStateHolder.externalMirror.value)

        NavigationStateHolder.updateExternalMirror(
            ExternalNavMirrorState("GG Maps", ManeuverType.STRAIGHT, 100, "100 m", "Phố Huế", "", 1, 0L)
        )
        val maps = StatusBarNotification("com.google.android.apps.maps", "", 1, null, 0, 0, Notification(), android.os.Process.myUserHandle(), null, 0L)
        listener.onNotificationRemoved(maps)
        // Removing the maps notification clears the mirror and sends ACTION_STOP to the service.
        assertNull(NavigationStateHolder.externalMirror.value)
        assertEquals(NavigationForegroundService.ACTION_STOP, nextServiceAction())
    }

    /**
     * A minimal MessageEvent carrying only a path, a payload and a source node id.
     */
    private fun message(path: String, text: String) = object : MessageEvent {
        override fun getPath() = path
        override fun getData() = text.toByteArray()
        override fun getSourceNodeId() = "watch"
    }
}
