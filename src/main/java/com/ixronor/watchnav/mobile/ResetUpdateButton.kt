/*
 * Re-enables the update button and restores its default label after an update attempt.
 */
package com.ixronor.watchnav.mobile

class ResetUpdateButton(private val activity: MainActivity
    ) {
        suspend operator fun invoke() {
            activity.binding.btnUpdateApp.isEnabled = true
            activity.binding.btnUpdateApp.text = "Cập nhật"
        }
    }
