/*
 * Mirrors the turn instructions that two watched navigation apps post as notifications onto the
 * phone's navigation state and the watch. onNotificationPosted reads title, body and sub text from
 * the notification extras, and when those lack a distance it falls back to texts pulled from the
 * RemoteViews by reflection. It then drops repeats, derives distance, road name, maneuver and ETA
 * line, and writes an ExternalNavMirrorState and a NavTelemetry into NavigationStateHolder before
 * sending the telemetry on an IO coroutine. With no internal route running it starts
 * NavigationForegroundService in mirror mode, which onNotificationRemoved later stops, and
 * lastPayloadKey is the state both callbacks share.
 */
package com.ixronor.watchnav.mobile.service

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.ixronor.watchnav.mobile.state.ExternalNavMirrorState
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.sync.WearSyncManager
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WazeNotificationListener : NotificationListenerService() {
    /**
     * SupervisorJob keeps one failed send from cancelling the others, and onDestroy cancels the
     * scope, dropping sends still pending.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Later code reads group 1 as the number and group 2 as the unit; the whole match becomes
     * distanceText and is cut out of the road name.
     */
    private val distanceMeterRegex = Regex("")
    /**
     * Key of the last handled payload, reset when a watched package's notification is removed so
     * the same text is handled again.
     */
    private var lastPayloadKey = ""

    companion object {
        private const val PKG_GMAPS = "com.google.android.apps.maps"
        private const val PKG_WAZE  = ""
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        // A null notification or package ends the call without touching any state.
        val pkg = sbn?.packageName ?: return
        if (pkg != PKG_GMAPS && pkg != PKG_WAZE) return
        val notif = sbn.notification ?: return
        val extras = notif.extras

        fun extraText(key: String): String =
            extras?.getCharSequence(key)?.toString()?.trim() ?: ""

        var title = extraText(Notification.EXTRA_TITLE)
        val text = extraText(Notification.EXTRA_TEXT)
        val big = extraText(Notification.EXTRA_BIG_TEXT)
        var sub = extraText(Notification.EXTRA_SUB_TEXT)
        // The big text is preferred whenever it has content; otherwise the plain text is used.
        var combined = if (big.isNotBlank()) big else text

        // Dự phòng: đọc văn bản trực tiếp từ các action của RemoteViews
        if ((title.isEmpty() && combined.isEmpty()) || !distanceMeterRegex.containsMatchIn("$title $combined")) {
            // The fallback runs when title and body are both empty or when neither has a distance
            // match, and the expanded view is tried before the collapsed one.
            val viewTexts = extractTextsFromRemoteViews(notif.bigContentView)
            val foundTexts = if (viewTexts.isEmpty()) extractTextsFromRemoteViews(notif.contentView) else viewTexts
            if (foundTexts.isNotEmpty()) {
                // Scraped texts are used by position: the first replaces a title without a
                // distance, the second fills an empty body, and the rest are joined into an empty
                // sub text.
                if (title.isEmpty() || !distanceMeterRegex.containsMatchIn(title)) title = foundTexts.getOrNull(0) ?: ""
                if (combined.isEmpty()) combined = foundTexts.getOrNull(1) ?: ""
                if (sub.isEmpty()) sub = foundTexts.drop(2).joinToString("")
            }
        }

        // With nothing readable, the call returns before lastPayloadKey is touched.
        if (title.isEmpty() && combined.isEmpty()) return

        // Ghi nhớ payload chống lặp
        val payloadKey = "$title | $combined | $sub"
        // Identical consecutive payloads are skipped, so state writes and watch sends happen only
        // on change, and the key is stored before the navigation check, so a non-navigation repeat
        // is skipped too.
        if (payloadKey == lastPayloadKey) return
        lastPayloadKey = payloadKey

        // Check Waze alert markers
        if (pkg == PKG_WAZE) {
            // Hazard checks run before the navigation filter, so an alert notification that is
            // neither ongoing nor navigation-category can still post a hazard.
            checkWazeHazardAlerts("$title$combined")
        }

        // Any one of three signals is enough: the ongoing flag, the navigation category, or a
        // distance match in the text.
        val isNavNotif = notif.flags and Notification.FLAG_ONGOING_EVENT != 0 ||
                notif.category == Notification.CATEGORY_NAVIGATION ||
                distanceMeterRegex.containsMatchIn("$title $combined")
        if (!isNavNotif) return

        // Chuẩn hóa title và combined
        val cleanTitle = title
            .replace("", " - ")
            .replace("", " - ")
            .trim()
        val cleanCombined = combined
            .replace("", " - ")
            .replace("", " - ")
            .trim()

        // The title is searched first, and the body only when the title has no match.
        val distanceMatch = distanceMeterRegex.find(cleanTitle) ?: distanceMeterRegex.find(cleanCombined)
        val distanceText = distanceMatch?.value?.replace(',', '.') ?: ""
        val distanceMeters = distanceMatch?.let {
            // The comma becomes a dot, so "1,5" parses as 1.5; if the unit takes the first branch
            // the value is scaled to 1500 metres, otherwise it stays as is. An unparsable number
            // or no match gives 0.
            it.groupValues[1].replace(',', '.').toDoubleOrNull()?.let { value ->
                val meters = when (it.groupValues[2].lowercase()) {
                    "" -> value * 1000.0
                    else -> value
                }
                meters.roundToInt()
            }
        } ?: 0

        var roadName = ""
        // The road is taken from the field that lacks the distance. Without a distance, the title
        // part after the first " - " is used, or else title and body are joined.
        if (distanceMatch != null && cleanTitle.contains(distanceMatch.value) && cleanCombined.isNotBlank()) {
            roadName = cleanCombined
        } else if (distanceMatch != null && cleanCombined.contains(distanceMatch.value) && cleanTitle.isNotBlank()) {
            roadName = cleanTitle
        } else if (cleanTitle.contains(" - ")) {
            roadName = cleanTitle.substringAfter(" - ").ifBlank { cleanCombined }
        } else {
            roadName = "$cleanTitle $cleanCombined".trim()
        }

        // Loại bỏ thông tin số mét bị nhúng lẫn trong tên đường
        if (distanceMatch != null) {
            // Every occurrence of the matched text is removed, and the filler words and
            // side-of-road brackets are stripped after it; an empty result becomes the go-straight
            // text.
            roadName = roadName.replace(distanceMatch.value, "")
        }

        // Loại bỏ các trợ từ nhiễu dính trong cụm tên đường và xóa vết ngoặc rác
        roadName = roadName
            .replace(Regex("""(?i)\b(?:trong|cách|in)\b"""), "")
            .replace(Regex("""(?i)\((?:ở bên trái|ở bên phải|on the left|on the right)\)"""), "")
            .replace(Regex(""), "")
            .trim(*charArrayOf())
            .ifBlank { "Đi thẳng theo lộ trình" }

        // The maneuver is read from the raw title and body, not from the cleaned strings.
        val maneuver = parseVietnameseAndEnglishManeuver("$title $combined")

        // Ghi chú tóm tắc số giờ đến
        val etaSummary = sub.replace("", "").trim(*charArrayOf()).ifBlank {
            // Only the first package gets a label when the sub text is empty.
            if (pkg == PKG_GMAPS) "Đồng bộ trực tiếp Google Maps" else ""
        }

        // Lưu vào StateHolder
        val mirrorState = ExternalNavMirrorState(
            appSource = if (pkg == PKG_GMAPS) "GG Maps" else "Waze",
            maneuver = maneuver,
            distanceMeters = distanceMeters,
            distanceText = distanceText.ifBlank { "" },
            streetName = roadName.take(52),
            etaLine = etaSummary.take(36),
            stepHash = roadName.lowercase().hashCode(),
            timestamp = System.currentTimeMillis()
        )

        // This is read before this notification's telemetry sets isNavigating to true, so the
        // start decision below sees the earlier state.
        val wasNavigatingInternal = NavigationStateHolder.telemetry.value.isNavigating
        
        // Cập nhật State trên Mobile
        NavigationStateHolder.updateExternalMirror(mirrorState)

        // stepIndex holds the lowercased road-name hash, so it changes exactly when the road name
        // changes.
        val telemetry = NavTelemetry(
            isNavigating = true,
            maneuver = mirrorState.maneuver,
            stepDistanceMeters = mirrorState.distanceMeters,
            formattedStepDistOverride = mirrorState.distanceText,
            streetName = mirrorState.streetName,
            etaLineOverride = mirrorState.etaLine,
            stepIndex = mirrorState.stepHash,
            sourceLabel = mirrorState.appSource
        )

        NavigationStateHolder.updateTelemetry(telemetry)

        // Gửi về đồng hồ ngay lập tức
        scope.launch {
            // Sent off the main thread, and a failure stays inside this one coroutine.
            WearSyncManager.sendTelemetry(applicationContext, telemetry)
        }

        // Khởi động Foreground Service (NavigationForegroundService) khi chưa có lộ trình nội bộ
        if (NavigationStateHolder.activeRoute.value == null && !wasNavigatingInternal) {
            val startIntent = Intent(this, NavigationForegroundService::class.java).apply {
                action = NavigationForegroundService.ACTION_START_EXTERNAL_MIRROR
            }
            try {
                // If the start throws, isNavigating is cleared, so the next distinct payload tries
                // the start again; an identical payload is still skipped by the repeat check.
                ContextCompat.startForegroundService(this, startIntent)
            } catch (_: Throwable) {
                // Không khởi động được service: bỏ cờ đang dẫn đường để thông báo sau thử lại
                NavigationStateHolder.updateTelemetry(telemetry.copy(isNavigating = false))
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        val pkg = sbn?.packageName ?: return
        if (pkg == PKG_GMAPS || pkg == PKG_WAZE) {
            // Cleared for any removal from either package, even when no mirror is active.
            lastPayloadKey = ""
            // Khi thông báo dẫn đường bị gỡ thì dừng chế độ mirror
            if (NavigationStateHolder.activeRoute.value == null && NavigationStateHolder.externalMirror.value != null) {
                NavigationStateHolder.updateExternalMirror(null)
                val stopIntent = Intent(this, NavigationForegroundService::class.java).apply {
                    action = NavigationForegroundService.ACTION_STOP
                }
                try {
                    startService(stopIntent)
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Walks up the class chain to the first class that declares mActions and reads each action's
     * fields. Every CharSequence that is non-blank, at least two characters long after trimming,
     * does not begin with "set" and is not yet collected is kept in order. Any exception returns
     * what was gathered so far.
     */
    private fun extractTextsFromRemoteViews(rv: RemoteViews?): List<String> {
        if (rv == null) return emptyList()
        val result = mutableListOf<String>()
        try {
            var cls: Class<*>? = rv.javaClass
            while (cls != null && cls != Any::class.java) {
                val fActions = cls.declaredFields.find { it.name == "mActions" }
                if (fActions != null) {
                    fActions.isAccessible = true
                    // A value that is not Iterable ends the search with no texts.
                    val actions = fActions.get(rv) as? Iterable<*> ?: break
                    for (action in actions) {
                        if (action == null) continue
                        val actionCls = action.javaClass
                        actionCls.declaredFields.forEach { f ->
                            f.isAccessible = true
                            try {
                                val value = f.get(action)
                                if (value != null && value is CharSequence && value.isNotBlank()) {
                                    val t = value.toString().trim()
                                    if (t.length >= 2 && !t.startsWith("set") && !result.contains(t)) {
                                        result.add(t)
                                    }
                                }
                            } catch (_: Throwable) {
                            }
                        }
                    }
                    // Superclasses are not searched once a class with the field has been handled.
                    break
                }
                cls = cls.superclass
            }
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * The first matching branch wins, so a text with both camera and police words posts only the
     * camera alert. At most one alert is posted per call, trimmed to 38 characters, and no match
     * posts nothing.
     */
    private fun checkWazeHazardAlerts(rawText: String) {
        val lowerText = rawText.lowercase()
        when {
            lowerText.contains("camera") || lowerText.contains("") || lowerText.contains("red light") || lowerText.contains("speed") -> {
                NavigationStateHolder.postWazeAlert(
                    HazardType.RED_LIGHT_CAMERA,
                    rawText.take(38)
                )
            }
            lowerText.contains("") || lowerText.contains("police") || lowerText.contains("") -> {
                NavigationStateHolder.postWazeAlert(
                    HazardType.WAZE_POLICE,
                    rawText.take(38)
                )
            }
            lowerText.contains("") || lowerText.contains("accident") || lowerText.contains("nguy hiểm") || lowerText.contains("hazard") -> {
                NavigationStateHolder.postWazeAlert(
                    HazardType.WAZE_HAZARD,
                    rawText.take(38)
                )
            }
        }
    }

    /**
     * Branches are checked top to bottom, so order settles overlaps. "turn sharp left onto" also
     * contains "left onto", but the sharp branch comes first and gives SHARP_LEFT. Text matching
     * no branch gives STRAIGHT.
     */
    private fun parseVietnameseAndEnglishManeuver(raw: String): ManeuverType {
        // Xóa ngoặc dẫn đường thừa
        val t = raw.replace(Regex("""(?i)\((?:ở bên trái|ở bên phải|on the left|on the right)\)"""), "").lowercase()
        return when {
            t.contains("") || t.contains("") || t.contains("arrive") || t.contains("destination") -> ManeuverType.ARRIVE
            t.contains("") || t.contains("") || t.contains("u-turn") || t.contains("make a u") -> ManeuverType.UTURN
            t.contains("") || t.contains("bùng binh") || t.contains("roundabout") || t.contains("rotary") -> ManeuverType.ROUNDABOUT
            t.contains("ngoặt trái") || t.contains("cua gắt sang trái") || t.contains("sharp left") -> ManeuverType.SHARP_LEFT
            t.contains("ngoặt phải") || t.contains("cua gắt sang phải") || t.contains("sharp right") -> ManeuverType.SHARP_RIGHT
            t.contains("chếch sang trái") || t.contains("chếch trái") || t.contains("") || t.contains("slight left") || t.contains("bear left") || t.contains("keep left") -> ManeuverType.SLIGHT_LEFT
            t.contains("chếch sang phải") || t.contains("chếch phải") || t.contains("") || t.contains("slight right") || t.contains("bear right") || t.contains("keep right") -> ManeuverType.SLIGHT_RIGHT
            t.contains("") || t.contains("") || t.contains("turn left") || t.contains("left onto") -> ManeuverType.TURN_LEFT
            t.contains("") || t.contains("") || t.contains("turn right") || t.contains("right onto") -> ManeuverType.TURN_RIGHT
            else -> ManeuverType.STRAIGHT
        }
    }
}
