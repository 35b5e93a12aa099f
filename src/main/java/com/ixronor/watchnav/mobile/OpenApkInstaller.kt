/*
 * Opens the system package installer for the APK at apkUri. It grants the installer read access to
 * that URI and starts it as a new task.
 */
package com.ixronor.watchnav.mobile

import android.content.Intent
import android.net.Uri

class OpenApkInstaller(private val activity: MainActivity, private val apkUri: Uri
    ) {
        suspend operator fun invoke() {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        }
    }
