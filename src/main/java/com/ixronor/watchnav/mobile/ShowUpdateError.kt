/*
 * Shows a long toast with the update error message, or a network-check hint when the exception has
 * none.
 */
package com.ixronor.watchnav.mobile

import android.widget.Toast

class ShowUpdateError(private val activity: MainActivity, private val e: Exception
    ) {
        suspend operator fun invoke() {
            Toast.makeText(activity, "Lỗi cập nhật: ${e.message ?: "Kiểm tra mạng"}", Toast.LENGTH_LONG).show()
        }
    }
