/*
 * Shows a short toast saying the newest version, currentVer, is already in use.
 */
package com.ixronor.watchnav.mobile

import android.widget.Toast

class ShowLatestVersionToast(private val activity: MainActivity, private val currentVer: String
    ) {
        suspend operator fun invoke() {
            Toast.makeText(activity, "Đang dùng bản mới nhất (${currentVer})", Toast.LENGTH_SHORT).show()
        }
    }
