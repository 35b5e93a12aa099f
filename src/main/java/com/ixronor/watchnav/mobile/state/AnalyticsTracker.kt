package com.ixronor.watchnav.mobile.state

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Records usage events on the device only: one line per event in files/analytics.log. */
object AnalyticsTracker {
    fun track(context: Context, event: String, params: Map<String, String> = emptyMap()) {
        val line = "${System.currentTimeMillis()}\t$event\t${JSONObject(params)}\n"
        runCatching { File(context.filesDir, "analytics.log").appendText(line) }
    }
}
