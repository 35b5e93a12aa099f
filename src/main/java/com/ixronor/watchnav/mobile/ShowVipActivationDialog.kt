/*
 * Suspend wrapper that opens MainActivity's VIP activation dialog.
 */
package com.ixronor.watchnav.mobile

class ShowVipActivationDialog(private val activity: MainActivity
    ) {
        suspend operator fun invoke() {
            activity.showVipActivationDialog()
        }
    }
