/*
 * Gets the device location as a suspend call, trying the fused provider's cached location before a
 * fresh high-accuracy fix.
 */
package com.ixronor.watchnav.mobile

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await

class LiveGpsLocationLoader(private val client: FusedLocationProviderClient
    ) {
        // Falls back to a fresh high-accuracy fix when no cached location is available
        suspend operator fun invoke(): Location? {
            // runCatching swallows each lookup's failure, so a thrown or null cached location
            // moves on to the fresh request; null comes back only when both yield nothing.
            return runCatching { client.lastLocation.await() }.getOrNull() ?: runCatching {
                client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token).await()
            }.getOrNull()
        }
    }
