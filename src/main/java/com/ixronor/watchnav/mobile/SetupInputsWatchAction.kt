/*
 * Refreshes the connected watch and awaits it before the name shown in the status chip is read.
 */
package com.ixronor.watchnav.mobile

import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.sync.WearSyncManager

suspend fun setupInputsWatchAction(activity: MainActivity) {
    WearSyncManager.refreshConnectedWatch(activity, true)
    activity.updateStatusChipText(NavigationStateHolder.connectedWatchName.value)
}
