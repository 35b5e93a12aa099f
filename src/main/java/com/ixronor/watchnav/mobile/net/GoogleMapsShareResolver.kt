/*
 * Turns text or a link shared from Google Maps into a route request with destination and optional
 * origin points and titles, and geocodes place names for it. resolveShareToRouteRequest tries
 * cheap parses of the shared text first: a bare coordinate pair, then a geo: URI. Otherwise it
 * takes a URL, expands it hop by hop with expandGoogleMapsShortUrl, and passes the result to
 * parseExpandedGoogleMapsUrl. That parser reads coordinates embedded in the URL, and falls back to
 * searchPlaces and reverseGeocodeName when only names are present. searchPlaces chains three
 * geocoders; each returns an empty list on any failure, so the next one is tried.
 */
package com.ixronor.watchnav.mobile.net

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace
import com.ixronor.watchnav.mobile.model.ResolvedRouteRequest
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object GoogleMapsShareResolver {

  /**
   * Follows no redirects, so expandGoogleMapsShortUrl sees every Location header and can check
   * each intermediate URL for coordinates before taking the next hop.
   */
  private val fastHopClient =
    OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(12, TimeUnit.SECONDS)
      .build()
  /**
   * Used for the geocoding APIs, where redirects are followed automatically because only the final
   * JSON body matters.
   */
  private val apiClient =
    OkHttpClient.Builder()
      .followRedirects(true)
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(12, TimeUnit.SECONDS)
      .build()

  /**
   * Matches a place pin written as !3d<lat>!4d<lon>; groups 1 and 2 are latitude and longitude.
   */
  private val placePinRegex = Regex("""!3d(-?\d+\.\d+)!4d(-?\d+\.\d+)""")
  /**
   * Matches a directions waypoint written as !1d<lon>!2d<lat>; unlike the place pin, group 1 is
   * the longitude and group 2 the latitude, which ParseWaypoint reads.
   */
  private val dirWaypointsRegex = Regex("""!1d(-?\d+\.\d+)!2d(-?\d+\.\d+)""")
  /**
   * Must match the whole string. The latitude has a one- or two-digit integer part and the
   * longitude two or three digits, so "10.77, 106.70" matches but "1.5, 5.3" does not.
   */
  internal val rawCoordPairRegex = Regex("""^\s*(-?\d{1,2}\.\d+)\s*,\s*(-?\d{2,3}\.\d+)\s*$""")
  /**
   * Finds the first coordinate pair in any destination-like query parameter; spaces may follow the
   * comma.
   */
  private val daddrCoordRegex = Regex("""[?&](?:daddr|destination|q|query|ll)=(-?\d+\.\d+),\s*(-?\d+\.\d+)""")
  private val saddrCoordRegex = Regex("""[?&](?:saddr|origin)=(-?\d+\.\d+),\s*(-?\d+\.\d+)""")
  private val atCoordRegex = Regex("""@(-?\d+\.\d+),(-?\d+\.\d+)""")
  /**
   * Group 3 is the optional q text after the coordinates, used only as a name hint.
   */
  internal val geoUriRegex = Regex("""geo:(-?\d+\.\d+),(-?\d+\.\d+)(?:\?q=(.+))?""")
  internal val urlExtractRegex = Regex("""https?://[^\s"<>]+""")
  /**
   * Captures a percent-encoded http(s) URL passed in a link parameter; decodeUrl turns it back
   * into a plain URL.
   */
  private val embeddedLinkParamRegex = Regex("""[?&]link=(https?%3A%2F%2F[^&"'\s]+)""")

  suspend fun resolveShareToRouteRequest(
    context: Context,
    sharedText: String?,
    dataUri: Uri?,
  ): ResolvedRouteRequest? = withContext(Dispatchers.IO) {
    // The text hints are parsed up front so every later branch can prefer a name taken from the
    // message over one derived from coordinates.
    val (textOrigin, textDest) = parseOriginAndDestFromShareText(sharedText)

    // Succeeds only when the whole trimmed text is a coordinate pair. Such a share gets no origin,
    // and its title is the destination hint or a fixed fallback string.
    val coordFromText = parseCoordSegment(sharedText?.trim().orEmpty())
    if (coordFromText != null) {
      return@withContext ResolvedRouteRequest(null, null, coordFromText, textDest ?: "Điểm đến từ Google Maps")
    }

    val geoMatch = geoUriRegex.find(sharedText.orEmpty())
    // The text with its URLs and geo: URI removed is the last title candidate before the fallback.
    val shareNonUri = cleanNonUrlText(sharedText)
    if (geoMatch != null) {
      val lat = geoMatch.groupValues[1].toDouble()
      val lon = geoMatch.groupValues[2].toDouble()
      val nameHint = geoMatch.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() }
      return@withContext ResolvedRouteRequest(
        null,
        null,
        GeoPoint(lat, lon),
        textDest ?: nameHint ?: shareNonUri ?: "Điểm đến từ Google Maps",
      )
    }

    val rawUri = dataUri?.toString()?.trim()
    // A data URI is used only if it starts with http. Otherwise the first URL in the text is used,
    // and with neither the share cannot be resolved and null is returned.
    val rawUrl = rawUri?.takeIf { it.startsWith("http", ignoreCase = true) }
      ?: urlExtractRegex.find(sharedText.orEmpty())?.value
      ?: return@withContext null

    val expanded = expandGoogleMapsShortUrl(rawUrl)
    parseExpandedGoogleMapsUrl(context, expanded, textOrigin, textDest)
  }

  /** Android Geocoder first, then Photon, then Nominatim. */
  suspend fun searchPlaces(
    context: Context,
    query: String,
    nearPoint: GeoPoint? = null,
    limit: Int = 5,
  ): List<ResolvedPlace> = withContext(Dispatchers.IO) {
    // ifEmpty calls the next provider only when the previous one returned nothing, including after
    // a caught error, so results never mix providers.
    geocodeWithAndroidNative(context, query, limit)
      .ifEmpty { geocodeWithPhoton(query, nearPoint, limit) }
      .ifEmpty { geocodeWithNominatim(query, limit) }
  }

  @Suppress("DEPRECATION")
  suspend fun reverseGeocodeName(context: Context, point: GeoPoint): String? =
    withContext(Dispatchers.IO) {
      // Returns null when no platform geocoder exists, when it finds nothing, or when the lookup
      // throws.
      if (!Geocoder.isPresent()) return@withContext null
      try {
        Geocoder(context, Locale("vi", "VN"))
          .getFromLocation(point.lat, point.lon, 1)
          ?.firstOrNull()
          ?.getAddressLine(0)
      } catch (e: Exception) {
        null
      }
    }

  @Suppress("DEPRECATION")
  internal suspend fun geocodeWithAndroidNative(
    context: Context,
    query: String,
    maxResults: Int,
  ): List<ResolvedPlace> {
    if (!Geocoder.isPresent()) return emptyList()
    return try {
      val geocoder = Geocoder(context, Locale("vi", "VN"))
      // Appending the country name biases the platform geocoder toward Vietnam, unless the query
      // already names the country in either spelling.
      val q =
        if (!query.contains("Việt Nam", ignoreCase = true) && !query.contains("Vietnam", ignoreCase = true)) {
          "$query, Việt Nam"
        } else {
          query
        }
      val addresses: List<Address> =
        if (Build.VERSION.SDK_INT < 33) {
          geocoder.getFromLocationName(q, maxResults) ?: emptyList()
        } else {
          // The listener-based API may never call back, so it is bounded by a timeout.
          withTimeoutOrNull(2500L) {
            suspendCancellableCoroutine<List<Address>> { cont ->
              geocoder.getFromLocationName(
                q,
                maxResults,
                object : Geocoder.GeocodeListener {
                  override fun onGeocode(addresses: MutableList<Address>) {
                    // The isActive check stops a callback that arrives after the timeout, or a
                    // repeated callback, from resuming the continuation again.
                    if (cont.isActive) cont.resume(addresses)
                  }

                  override fun onError(errorMessage: String?) {
                    // An error yields an empty list, so searchPlaces moves on to Photon.
                    if (cont.isActive) cont.resume(emptyList())
                  }
                },
              )
            }
          } ?: emptyList()
        }
      // Addresses without both latitude and longitude are dropped.
      addresses.mapNotNull { address ->
        if (!(address.hasLatitude() && address.hasLongitude())) return@mapNotNull null
        val point = GeoPoint(address.latitude, address.longitude)
        val line =
          address.getAddressLine(0)
            ?.replace(", Việt Nam", "")
            ?.replace(", Vietnam", "")
            ?.trim()
            .orEmpty()
        var name = address.featureName?.trim().orEmpty()
        val street = address.thoroughfare?.trim().orEmpty()
        // A feature name that is blank, just the street, or only a house number is not a useful title.
        if (name.isBlank() || name == street || name.none { it.isLetter() }) {
          name =
            when {
              line.contains(",") -> line.substringBefore(",").trim()
              line.isNotBlank() -> line
              else -> query
            }
        }
        // The detail is the address line minus the chosen name. If nothing remains, the sub-admin
        // and admin areas are joined instead.
        val detail =
          line.removePrefix(name).trim(' ', ',').ifBlank {
            listOfNotNull(address.subAdminArea, address.adminArea).joinToString(", ")
          }
        ResolvedPlace(name, detail, point)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      emptyList()
    }
  }

  /**
   * Recognises phrases meaning the user's current position, in Vietnamese or English, so such an
   * origin is neither used as a title nor sent to a geocoder.
   */
  internal fun isCurrentLocationPhrase(s: String): Boolean {
    val lower = s.lowercase(Locale.ROOT)
    return lower.contains("vị trí của bạn") ||
      lower.contains("your location") ||
      lower.contains("current location") ||
      lower == "my location"
  }

  internal fun geocodeWithPhoton(query: String, near: GeoPoint?, limit: Int): List<ResolvedPlace> {
    return try {
      val encoded = URLEncoder.encode(query, "UTF-8")
      // A nearby point, when given, is passed as lat and lon to bias ranking.
      val bias = near?.let { "&lat=${it.lat}&lon=${it.lon}" } ?: ""
      val url = "https://photon.komoot.io/api/?q=$encoded&limit=$limit$bias"
      val body = apiClient.newCall(
        Request.Builder().url(url).header("User-Agent", "DongHoWatchNav/3.0").build(),
      ).execute().use { resp ->
        if (!resp.isSuccessful) return emptyList()
        resp.body?.string() ?: return emptyList()
      }
      val features = JSONObject(body).optJSONArray("features") ?: return emptyList()
      buildList {
        for (i in 0 until features.length()) {
          val f = features.getJSONObject(i)
          // GeoJSON stores longitude first, so index 1 is latitude and index 0 is longitude.
          val coords = f.getJSONObject("geometry").getJSONArray("coordinates")
          val props = f.optJSONObject("properties")
          // A missing name falls back to the query; missing address parts give an empty second
          // line.
          val name = props?.optString("name")?.takeIf { it.isNotBlank() } ?: query
          val street = props?.optString("street")?.takeIf { it.isNotBlank() }
          val district = props?.optString("district")?.takeIf { it.isNotBlank() }
          val city = props?.optString("city")?.takeIf { it.isNotBlank() }
          val line2 = listOfNotNull(street, district, city).joinToString(", ")
          add(ResolvedPlace(name, line2, GeoPoint(coords.getDouble(1), coords.getDouble(0))))
        }
      }
    } catch (e: Exception) {
      emptyList()
    }
  }

  internal fun geocodeWithNominatim(query: String, limit: Int): List<ResolvedPlace> {
    return try {
      val encoded = URLEncoder.encode(query, "UTF-8")
      val url =
        "https://nominatim.openstreetmap.org/search?format=json&limit=$limit" +
        "&countrycodes=vn&accept-language=vi&q=$encoded"
      val body = apiClient.newCall(
        Request.Builder().url(url).header("User-Agent", "DongHoWatchNav/3.0").build(),
      ).execute().use { resp ->
        if (!resp.isSuccessful) return emptyList()
        resp.body?.string() ?: return emptyList()
      }
      val arr = JSONArray(body)
      buildList {
        for (i in 0 until arr.length()) {
          val o = arr.getJSONObject(i)
          val display = o.optString("display_name", query)
          // Without a name field, the first comma-separated part of display_name is the name and
          // the rest is the address. For example, "A, B, C" gives the name "A" and the address "B,
          // C".
          val name = o.optString("name").takeIf { it.isNotBlank() } ?: display.substringBefore(",")
          val addr = display.removePrefix(name).trim(' ', ',')
          add(
            ResolvedPlace(
              name = name,
              address = addr,
              point = GeoPoint(o.getString("lat").toDouble(), o.getString("lon").toDouble()),
            ),
          )
        }
      }
    } catch (e: Exception) {
      emptyList()
    }
  }

  /**
   * Rejects out-of-range values and exactly 0,0, which is treated as having no position.
   */
  internal fun isValidCoord(lat: Double, lon: Double): Boolean =
    lat in -90.0..90.0 && lon in -180.0..180.0 && !(lat == 0.0 && lon == 0.0)

  private fun parseCoordSegment(seg: String): GeoPoint? {
    val m = rawCoordPairRegex.find(seg) ?: return null
    val lat = m.groupValues[1].toDoubleOrNull() ?: return null
    val lon = m.groupValues[2].toDoubleOrNull() ?: return null
    return if (isValidCoord(lat, lon)) GeoPoint(lat, lon) else null
  }

  /**
   * Returns the input unchanged when decoding throws, for example on a malformed percent escape.
   */
  internal fun decodeUrl(s: String): String = try {
    URLDecoder.decode(s, "UTF-8")
  } catch (e: Throwable) {
    s
  }

  internal fun cleanNonUrlText(s: String?): String? =
    s?.replace(urlExtractRegex, "")?.replace(geoUriRegex, "")?.trim()?.takeIf { it.isNotBlank() }

  internal fun parseOriginAndDestFromShareText(sharedText: String?): Pair<String?, String?> {
    if (sharedText.isNullOrBlank()) return null to null
    val plain = cleanNonUrlText(sharedText) ?: return null to null
    // A "from X to Y" phrase in either language gives both names. Y ends at a "via" word, a
    // newline or the end of the text, so "from A to B via C" yields A and B.
    Regex("""(?i)(?:từ|from)\s+(.+?)\s+(?:đến|tới|to)\s+(.+?)(?:\s+(?:qua|via)\s+|\n|$)""")
      .find(plain)?.let { m ->
        val o = m.groupValues[1].trim().takeIf { it.isNotBlank() }
        val d = m.groupValues[2].trim().takeIf { it.isNotBlank() }
        return o to d
      }
    val lines = plain.lines().map { it.trim() }.filter { it.isNotBlank() }
    // Otherwise the first line that is neither share boilerplate nor a duration line such as "15
    // min (3 km)" becomes the destination hint, cut to 80 characters, and no origin is returned.
    val meaningful = lines.filter { line ->
      !line.contains("chia sẻ tuyến đường", ignoreCase = true) &&
        !line.contains("shared route", ignoreCase = true) &&
        !line.contains("truy cập vào", ignoreCase = true) &&
        !Regex("""^\d+\s*(?:p|phút|min|giờ|h)\s*\(.*\)$""", RegexOption.IGNORE_CASE).matches(line)
    }
    val destHint = meaningful.firstOrNull()?.take(80)
    return null to destHint
  }

  /** Nhiều bước redirect + tìm !3d!4d / daddr khi maps.app.goo.gl cần vài nhảy. */
  internal fun expandGoogleMapsShortUrl(startUrl: String): String {
    // Follows at most eight hops. It returns the current URL as soon as it looks final, cannot be
    // followed, or a canonical maps link is found in the page body.
    var url = startUrl
    for (step in 0 until 8) {
      // A wrapped target URL in a link or continue parameter replaces the current URL before any
      // request is made.
      val embedded = embeddedLinkParamRegex.find(url)
      if (embedded != null) {
        url = decodeUrl(embedded.groupValues[1])
      }
      val continuePipe = Regex("""[?&]continue=(https?%3A%2F%2F[^&"'\s]+)""").find(url)
      if (continuePipe != null) {
        url = decodeUrl(continuePipe.groupValues[1])
      }
      // Stops without a request once the URL is a directions path, or a place or destination URL
      // that already carries pin or waypoint coordinates.
      if ((url.contains("/maps/dir/") || url.contains("/maps/place/") || daddrCoordRegex.containsMatchIn(url)) &&
        (placePinRegex.containsMatchIn(url) || dirWaypointsRegex.containsMatchIn(url) || url.contains("/maps/dir/"))
      ) {
        break
      }
      // A network error gets one retry after 350 ms; a second error returns the URL as it stands.
      var firstRetryDone = false
      while (true) {
        val outcome =
          try {
            val req =
              Request.Builder()
                .url(url)
                .header(
                  "User-Agent",
                  "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
                )
                .header("Accept-Language", "vi-VN,vi;q=0.9,en;q=0.8")
                .build()
            var canonicalUrl = ""
            // The block yields 0 to take another hop, or 1 when the page offers nothing further.
            // On 2 a canonical maps link was found, and the also step returns it directly. An
            // exception gives 3.
            fastHopClient.newCall(req).execute().use { resp ->
              val locHeader = resp.header("Location")
              if (!locHeader.isNullOrBlank()) {
                url =
                  if (locHeader.startsWith("http")) locHeader else resp.request.url.resolve(locHeader).toString()
                return@use 0
              }
              val body =
                resp.body
                  ?.source()
                  ?.let { src ->
                    src.request(24_576)
                    src.buffer.clone().readUtf8(minOf(24_576L, src.buffer.size))
                  }
                  .orEmpty()
              val embedBody = embeddedLinkParamRegex.find(body)
              if (embedBody != null) {
                url = decodeUrl(embedBody.groupValues[1])
                return@use 0
              }
              val canon =
                Regex("""https://(?:www\.google\.com/maps|maps\.google\.com)/[^\s"'<>\\]+""").find(body)
              if (canon == null) return@use 1
              canonicalUrl = canon.value
              2
            }
              .also {
                if (canonicalUrl.isNotEmpty()) return canonicalUrl
              }
          } catch (e: Exception) {
            3
          }
        when (outcome) {
          0 -> break
          1 -> return url
          2 -> return url
        }
        if (firstRetryDone) return url
        Thread.sleep(350)
        firstRetryDone = true
      }
    }
    return url
  }

  internal suspend fun parseExpandedGoogleMapsUrl(
    context: Context,
    rawUrl: String,
    textOriginHint: String?,
    textDestHint: String?,
  ): ResolvedRouteRequest? {
    // Decoding once lets encoded path segments and parameters match the regexes.
    val u = decodeUrl(rawUrl)
    if (u.contains("/maps/dir/")) {
      // For /maps/dir/A/B/... the first two path segments are origin and destination, with + read
      // as a space.
      val seg = u.substringAfter("/maps/dir/").split("/")
      val originSeg = seg.getOrNull(0)?.replace('+', ' ')?.trim().orEmpty()
      val destSeg = seg.getOrNull(1)?.replace('+', ' ')?.trim().orEmpty()
      val wps = dirWaypointsRegex.findAll(u).mapNotNull(ParseWaypoint).toList()
      var originPt = parseCoordSegment(originSeg)
      var destPt = parseCoordSegment(destSeg)
      // Two or more waypoints fill a missing origin with the first and a missing destination with
      // the last; a single waypoint can fill only the destination.
      if (wps.size >= 2) {
        if (originPt == null) originPt = wps.first()
        if (destPt == null) destPt = wps.last()
      } else if (wps.size == 1 && destPt == null) {
        destPt = wps.first()
      }
      // The title skips segments that are map-view markers, data blobs or raw coordinates, and
      // falls back to a fixed string.
      val destTitle = textDestHint
        ?: destSeg
          .takeIf { it.isNotBlank() && !it.startsWith("@") && !it.startsWith("data=") && parseCoordSegment(it) == null }
          ?: "Điểm đến Google Maps"
      val originTitle = textOriginHint?.takeUnless { isCurrentLocationPhrase(it) } ?: originSeg.takeIf {
        it.isNotBlank() && !isCurrentLocationPhrase(it) && parseCoordSegment(it) == null
      }
      // A title other than the fallback string is a real name, so the destination is geocoded by
      // that name.
      if (destPt == null && destTitle != "Điểm đến Google Maps") {
        destPt = searchPlaces(context, destTitle, nearPoint = null, limit = 1).firstOrNull()?.point
      }
      if (originPt == null) {
        if (!originTitle.isNullOrBlank() && !isCurrentLocationPhrase(originTitle)) {
          originPt = searchPlaces(context, originTitle, nearPoint = null, limit = 1).firstOrNull()?.point
        }
      }
      // Without a destination point, the directions branch falls through to the strategies below.
      if (destPt != null) {
        return ResolvedRouteRequest(originPt, originTitle, destPt, destTitle)
      }
    }
    val origin =
      saddrCoordRegex.find(u)?.let { m ->
        GeoPoint(m.groupValues[1].toDouble(), m.groupValues[2].toDouble())
      }
    // A destination coordinate parameter returns at once. Its title is the text hint or a
    // reverse-geocoded name, or the coordinates when none is found.
    daddrCoordRegex.find(u)?.let { m ->
      val dest = GeoPoint(m.groupValues[1].toDouble(), m.groupValues[2].toDouble())
      val destName = textDestHint ?: com.ixronor.watchnav.mobile.net.reverseGeocodeName(context, dest)
      return ResolvedRouteRequest(origin, null, dest, destName)
    }
    val placeSeg = Regex("""/maps/place/([^/@?]+)""").find(u)?.groupValues?.getOrNull(1)?.replace('+', ' ')?.trim()

    // When several pins appear, the last one is taken.
    val pin = placePinRegex.findAll(u).lastOrNull()
    if (pin != null) {
      val pt = GeoPoint(pin.groupValues[1].toDouble(), pin.groupValues[2].toDouble())
      val destTitle = textDestHint ?: placeSeg ?: com.ixronor.watchnav.mobile.net.reverseGeocodeName(context, pt)
      return ResolvedRouteRequest(null, null, pt, destTitle)
    }

    // With a place name but no pin, the first geocoding hit is the destination.
    if (!placeSeg.isNullOrBlank()) {
      searchPlaces(context, placeSeg, nearPoint = null, limit = 1).firstOrNull()?.let { hit ->
        return ResolvedRouteRequest(null, null, hit.point, textDestHint ?: hit.name)
      }
    }

    // The next strategy geocodes the first non-blank destination-like query parameter; a parse
    // failure just skips this step.
    runCatching {
      val uri = Uri.parse(u)
      uri.getQueryParameter("daddr")
        ?: uri.getQueryParameter("destination")
        ?: uri.getQueryParameter("q")
        ?: uri.getQueryParameter("query")
    }.getOrNull()?.takeIf { it.isNotBlank() }?.let { q ->
      searchPlaces(context, q, nearPoint = null, limit = 1).firstOrNull()?.let { hit ->
        return ResolvedRouteRequest(null, null, hit.point, textDestHint ?: hit.name)
      }
    }

    // The map-view centre after @ is the last resort; without it the URL resolves to null.
    val at = atCoordRegex.find(u) ?: return null
    val pt = GeoPoint(at.groupValues[1].toDouble(), at.groupValues[2].toDouble())
    // A text hint or place segment returns directly with the centre point. Only when neither
    // exists is the centre reverse-geocoded.
    val onlyPlaceName = when {
      textDestHint != null -> return ResolvedRouteRequest(null, null, pt, textDestHint)
      placeSeg != null -> return ResolvedRouteRequest(null, null, pt, placeSeg)
      else -> com.ixronor.watchnav.mobile.net.reverseGeocodeName(context, pt)
    }
    return ResolvedRouteRequest(null, null, pt, onlyPlaceName)
  }
}
