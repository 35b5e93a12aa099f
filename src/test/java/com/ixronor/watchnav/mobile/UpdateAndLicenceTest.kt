/*
 * Drives MainActivity's update button and its licence dialog against update files the test serves
 * itself. serve writes version.json, and optionally navio.apk, into a fresh temporary folder and
 * points WebStandIn.updatesDir at it. update then clicks the button and returns the toast that
 * ends the check. TestApp.setUp points updatesDir back at the default folder before each test, so
 * a folder served here lasts only for the current test.
 */
package com.ixronor.watchnav.mobile

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ixronor.watchnav.mobile.state.LicenseManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.WebStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test, so the stand-ins are shared
class UpdateAndLicenceTest {
    /**
     * Gives each test its own temporary folders and removes them afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun setUp() = TestApp.setUp()

    private fun serve(versionJson: String, apk: ByteArray? = null) {
        // A new folder on each call, so an APK served earlier never carries over into a later
        // serve that has none.
        val dir = tmp.newFolder()
        File(dir, "version.json").writeText(versionJson)
        apk?.let { File(dir, "navio.apk").writeBytes(it) }
        WebStandIn.updatesDir = dir
    }

    private fun update(activity: MainActivity): String {
        // Clears earlier toasts so the wait below can only be satisfied by this click's answer.
        ShadowToast.reset()
        activity.binding.btnUpdateApp.performClick()
        // Waits for both a toast and the button being enabled again. The label check then confirms
        // the button was restored to its idle text.
        TestApp.waitUntil("the update answer") { ShadowToast.getTextOfLatestToast() != null && activity.binding.btnUpdateApp.isEnabled }
        assertEquals("Cập nhật", activity.binding.btnUpdateApp.text.toString())
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun the_update_button_compares_versions_and_checks_the_package() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        serve("""{"version": "1.0.17", "android_url": "https://updates.example/downloads/navio.apk"}""")
        // A served version equal to the installed one gives the up-to-date message, naming the
        // installed version with its "-mobile" suffix.
        assertEquals("Đang dùng bản mới nhất (1.0.17-mobile)", update(activity))
        serve("""{"version": "v1.0.17", "version_code": 116}""")
        // Without android_url the check fails with the missing-package error, naming the served
        // version.
        assertEquals("Lỗi cập nhật: Chưa có gói cài đặt cho v1.0.17", update(activity))
        serve("""{"version": "v1.0.18", "android_url": "https://updates.example/downloads/navio.apk"}""")
        // A newer version with a URL but no navio.apk in the folder fails with the HTTP status
        // 404.
        assertEquals("Lỗi cập nhật: Tải lỗi 404", update(activity))
        serve("""{"version": "v1.0.18", "android_url": "https://updates.example/downloads/navio.apk"}""", "not a package".toByteArray())
        // Bytes that are not a package are rejected for the named version.
        assertEquals("Lỗi cập nhật: Gói cài đặt không hợp lệ cho v1.0.18", update(activity))
        // The downloaded copy in the cache directory is deleted after it is rejected.
        assertFalse(File(activity.cacheDir, "watchmap-update-v1.0.18.apk").exists())
    }

    @Test
    fun require_key_shows_a_dialog_that_stays_and_refuses_a_wrong_key() {
        // require_key is set, so opening the activity raises the licence dialog without any click.
        serve("""{"version": "1.0.17-mobile", "version_code": 115, "require_key": true}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.waitUntil("the licence dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog

        dialog.onBackPressed()
        // Back does not dismiss the dialog.
        assertTrue(dialog.isShowing)

        val key = findEditText(dialog.window!!.decorView)
        key.setText("NAVIO-1234-5678")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        // A wrong key leaves the dialog open and sets an error on the key field.
        assertEquals("Mã kích hoạt không hợp lệ cho máy này", key.error.toString())
        // A refused key leaves activation still required.
        assertTrue(LicenseManager.needsActivationPopup(activity))

        // The neutral button copies the device id to the clipboard.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(LicenseManager.getDeviceId(activity), clip.getItemAt(0).text.toString())
    }

    /**
     * Searches depth-first. runCatching swallows the error thrown by leaves that are not EditText,
     * so the next child is tried, and firstNotNullOf throws if no child holds one.
     */
    private fun findEditText(v: View): EditText = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { findEditText(v.getChildAt(it)) }.getOrNull() }
        else -> error("no EditText")
    }
}
