/*
 * Carries one snapshot of navigation state (maneuver, distances, ETA, speed, hazard and display
 * flags) and turns it into display strings or a compact JSON byte payload. toJsonBytes writes each
 * field under a short key, and fromJsonBytes reads the same keys back, so the two key lists must
 * change together. Missing keys take the constructor defaults, unknown enum names fall back to
 * STRAIGHT or NONE, and any parse failure gives a default instance. The format helpers use a
 * non-blank pre-formatted string when one is present, and otherwise build text through
 * formatMeters.
 */
package com.ixronor.watchnav.shared

import java.util.Locale
import org.json.JSONObject

/**
 * Gói dữ liệu dẫn đường gửi từ Phone đến Watch.
 * Không dùng Parcelable — serialize thủ công bằng JSON ByteArray.
 */
data class NavTelemetry(
    val isNavigating: Boolean = false,

    val maneuver: ManeuverType = ManeuverType.STRAIGHT,
    /** Mét còn lại đến đoạn tiếp (USER). */
    val stepDistanceMeters: Int = 0,
    /**
     * Khoảng cách đã format sẵn trên Phone (vd "622 m" / "1.8 km").
     * Rỗng → watch fallback dùng [stepDistanceMeters].
     */
    val formattedStepDistOverride: String = "",
    val streetName: String = "",

    val etaMinutes: Int = 0,
    /** Mét còn lại tới đích. */
    val remainingMeters: Int = 0,
    /** Dòng ETA + remain đã format sẵn từ Phone. Rỗng → watch tự format. */
    val etaLineOverride: String = "",

    val speedKmh: Int = 0,
    /** ≤ 0 nếu không có giới hạn tốc độ. */
    val speedLimitKmh: Int = 0,

    val hazardType: HazardType = HazardType.NONE,
    val hazardText: String = "",
    val hazardDistanceMeters: Int = 0,

    /** true khi Watch ở chế độ AOD/Ambient. */
    val isAmbientOled: Boolean = false,

    val stepIndex: Int = 0,
    val sourceLabel: String = "Route",
    /** true khi user đã bật Mute Voice trên phone. */
    val isVoiceMuted: Boolean = false,
) {
    /** Giá trị giới hạn tốc độ hiển thị ("--" nếu không có). */
    fun speedLimitLabel(): String = if (speedLimitKmh > 0) "$speedLimitKmh" else "--"

    /** Có đang vượt giới hạn hay không → dùng để đổi màu tốc độ. */
    fun isOverSpeed(): Boolean {
        // A limit of zero or below means no limit is known, so the speed is never treated as over.
        if (speedLimitKmh <= 0) return false
        // The speed must exceed the limit by more than 3 km/h: with a limit of 50, a speed of 53
        // is not over and 54 is.
        val tolerance = 3
        return speedKmh > (speedLimitKmh + tolerance)
    }

    /**
     * Format khoảng cách step cho badge trên Watch.
     * Ưu tiên [formattedStepDistOverride] (đã format sẵn trên Phone).
     * Nếu rỗng → fallback format từ [stepDistanceMeters] bằng [formatMeters].
     */
    fun formatStepDistance(): String =
        formattedStepDistOverride.ifBlank { formatMeters(stepDistanceMeters) }

    /**
     * Dòng ETA + remain → bubble của user. Ưu tiên [etaLineOverride] (Phone format sẵn).
     * Nếu rỗng → watch tự format.
     */
    fun formatEtaLine(): String =
        etaLineOverride.ifBlank { "$etaMinutes phút · ${formatMeters(remainingMeters)}" }

    // ── Serialization (JSON) ────────────────────

    fun toJsonBytes(): ByteArray {
        // Each short key here must match the key read in fromJsonBytes. Enums are written by name,
        // so renaming a constant makes that value decode as its fallback.
        val json = JSONObject().apply {
            put("nav", isNavigating)
            put("man", maneuver.name)
            put("sDist", stepDistanceMeters)
            put("sDistStr", formattedStepDistOverride)
            put("street", streetName)
            put("etaMin", etaMinutes)
            put("remM", remainingMeters)
            put("etaStr", etaLineOverride)
            put("spd", speedKmh)
            put("lim", speedLimitKmh)
            put("hazT", hazardType.name)
            put("hazTxt", hazardText)
            put("hazD", hazardDistanceMeters)
            put("oled", isAmbientOled)
            put("idx", stepIndex)
            put("src", sourceLabel)
            put("mute", isVoiceMuted)
        }
        // UTF-8 must match the charset used when decoding in fromJsonBytes, because the street and
        // hazard text can hold non-ASCII characters.
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        /**
         * If the text is not a JSON object, the JSONObject constructor throws and the catch below
         * returns a default instance. That instance has isNavigating false, so a bad packet reads
         * as not navigating.
         */
        fun fromJsonBytes(bytes: ByteArray): NavTelemetry = try {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            NavTelemetry(
                isNavigating = json.optBoolean("nav", false),
                maneuver = runCatching {
                    // valueOf throws for an unknown name, and runCatching maps that to STRAIGHT so
                    // one bad field does not discard the whole packet.
                    ManeuverType.valueOf(json.optString("man", "STRAIGHT"))
                }.getOrDefault(ManeuverType.STRAIGHT),
                stepDistanceMeters = json.optInt("sDist", 0),
                formattedStepDistOverride = json.optString("sDistStr", ""),
                streetName = json.optString("street", ""),
                etaMinutes = json.optInt("etaMin", 0),
                remainingMeters = json.optInt("remM", 0),
                etaLineOverride = json.optString("etaStr", ""),
                speedKmh = json.optInt("spd", 0),
                speedLimitKmh = json.optInt("lim", 0),
                hazardType = runCatching {
                    // This works the same way as the maneuver: an unrecognised hazard name becomes
                    // NONE.
                    HazardType.valueOf(json.optString("hazT", "NONE"))
                }.getOrDefault(HazardType.NONE),
                hazardText = json.optString("hazTxt", ""),
                hazardDistanceMeters = json.optInt("hazD", 0),
                isAmbientOled = json.optBoolean("oled", false),
                stepIndex = json.optInt("idx", 0),
                sourceLabel = json.optString("src", "Route"),
                isVoiceMuted = json.optBoolean("mute", false),
            )
        } catch (e: Exception) {
            // Every field takes its default here, including sourceLabel "Route".
            NavTelemetry()
        }

        /**
         * Format khoảng cách ngắn gọn:
         *   ≥ 1000 m   → "1.2 km"
         *   > 50 m     → làm tròn xuống 10 m, ví dụ "390 m"
         *   ≤ 50 m     → giữ nguyên (vd "38 m"), số âm thành 0
         */
        fun formatMeters(meters: Int): String = when {
            // The value is divided as a double and printed with one decimal under Locale.US, so
            // the separator is always a dot: 1849 m gives "1.8 km".
            meters >= 1000 -> String.format(Locale.US, "%.1f km", meters / 1000.0)
            // Integer division truncates to whole tens: 397 gives 39 and then "390 m", and 51
            // gives "50 m".
            meters > 50    -> "${(meters / 10) * 10} m"
            else           -> "${meters.coerceAtLeast(0)} m"
        }
    }
}
