/*
 * Replaces the update button's label with a downloading message naming the given tag.
 */
package com.ixronor.watchnav.mobile

class ShowDownloadingText(private val activity: MainActivity, private val tag: String
    ) {
        suspend operator fun invoke() {
            activity.binding.btnUpdateApp.text = "Đang tải ${tag}..."
        }
    }
