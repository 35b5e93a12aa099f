/*
 * Builds a short display name for a point with the synchronous Geocoder in the vi-VN locale. It
 * prefers "road, district", then the first address line with the country suffix removed and cut to
 * 55 characters, and otherwise coordinates to four decimals, such as "10.7769, 106.7009".
 */
package com.ixronor.watchnav.mobile.net

import android.content.Context
import android.location.Geocoder
import com.ixronor.watchnav.mobile.model.GeoPoint
import java.util.Locale

@Suppress("DEPRECATION")
internal suspend fun reverseGeocodeName(context: Context, p: GeoPoint): String =
    try {
        // Throwing here sends the no-geocoder case to the same coordinate fallback in the catch.
        if (!Geocoder.isPresent()) throw IllegalStateException()
        val g = Geocoder(context, Locale("vi", "VN"))
        val list = g.getFromLocation(p.lat, p.lon, 1)
        val a = list?.firstOrNull()
        if (a != null) {
            val road = a.thoroughfare
            // subAdminArea takes priority over locality.
            val district = a.subAdminArea ?: a.locality
            val full = a.getAddressLine(0)
                ?.substringBefore(", Việt Nam")
                ?.substringBefore(", Vietnam")
            when {
                !road.isNullOrBlank() && !district.isNullOrBlank() -> "$road, $district"
                !full.isNullOrBlank() -> full.take(55)
                else -> String.format(Locale.US, "%.4f, %.4f", p.lat, p.lon)
            }
        } else {
            String.format(Locale.US, "%.4f, %.4f", p.lat, p.lon)
        }
    } catch (_: Exception) {
        String.format(Locale.US, "%.4f, %.4f", p.lat, p.lon)
    }
