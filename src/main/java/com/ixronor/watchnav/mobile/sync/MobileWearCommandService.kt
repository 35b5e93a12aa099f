/*
 * Receives Wearable messages, decodes those on the /nav/command path as UTF-8 text and passes them
 * to WearSyncManager with this service as context.
 */
package com.ixronor.watchnav.mobile.sync

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

class MobileWearCommandService : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        super.onMessageReceived(event)
        if (event.path == "/nav/command") {
            val command = event.data.toString(Charsets.UTF_8)
            WearSyncManager.handleRemoteCommand(this, command)
        }
    }
}
