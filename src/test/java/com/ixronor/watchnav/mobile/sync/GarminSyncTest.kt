package com.ixronor.watchnav.mobile.sync

import com.ixronor.watchnav.shared.NavTelemetry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Its own sandbox (the other tests run in native graphics mode), so GarminSyncManager starts
 * fresh: its SDK set-up runs once per process.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class GarminSyncTest {
    @Test
    fun the_first_telemetry_starts_connect_iq_which_asks_for_garmin_connect() {
        val app = RuntimeEnvironment.getApplication()
        GarminSyncManager.sendTelemetry(app, NavTelemetry(isNavigating = true))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals("com.garmin.android.connectiq.AutoUIDialogHostActivity", prompt.component!!.className)
    }
}
