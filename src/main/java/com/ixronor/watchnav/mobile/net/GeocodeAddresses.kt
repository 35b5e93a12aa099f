/*
 * Turns the listener-based Geocoder name lookup into a suspend call: the coroutine stays suspended
 * until onGeocode delivers the matches, then resumes with that list; onError resumes with none.
 */
package com.ixronor.watchnav.mobile.net

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Bridges the callback-based [Geocoder.getFromLocationName] into a suspend call. */
internal suspend fun geocodeAddresses(geocoder: Geocoder, searchQuery: String, maxResults: Int): List<Address> =
    suspendCancellableCoroutine { cont ->
        geocoder.getFromLocationName(
            searchQuery,
            maxResults,
            object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    // Resumes the suspended caller with at most maxResults addresses, which may be
                    // an empty list.
                    cont.resume(addresses)
                }

                override fun onError(errorMessage: String?) {
                    // A failed lookup resumes with no matches, so the caller is not left waiting.
                    cont.resume(emptyList())
                }
            },
        )
    }
