/*
 * Speaks guidance in Vietnamese through Android's TextToSpeech. Each new step and each new hazard
 * is announced once per navigation session; nothing is said while muted. NavigationStateHolder's
 * voice flag follows setMuted, so the phone button and the watch show the same state.
 */
package com.ixronor.watchnav.mobile.service

import android.content.Context
import android.speech.tts.TextToSpeech
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import java.util.Locale

object VoiceNavigator {
    private var tts: TextToSpeech? = null
    @Volatile private var muted = false
    private var lastStepKey: String? = null
    private var lastHazardKey: String? = null

    fun init(context: Context) {
        if (tts != null) return
        var engine: TextToSpeech? = null
        engine = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) engine?.language = Locale("vi", "VN")
        }
        tts = engine
    }

    fun setMuted(value: Boolean) {
        muted = value
        NavigationStateHolder.setVoiceMuted(value)
        if (value) tts?.stop()
    }

    fun evaluateAndSpeak(t: NavTelemetry) {
        if (muted || !t.isNavigating) return
        val stepKey = "${t.stepIndex}:${t.maneuver}"
        if (stepKey != lastStepKey) {
            lastStepKey = stepKey
            speak("${t.formatStepDistance()} nữa, ${phrase(t.maneuver)} ${t.streetName}".trim())
        }
        val hazardKey = if (t.hazardType == HazardType.NONE) null else "${t.hazardType}:${t.hazardText.substringBefore(" · ")}"
        if (hazardKey != null && hazardKey != lastHazardKey) speak(t.hazardText)
        lastHazardKey = hazardKey
    }

    fun resetSession() {
        lastStepKey = null
        lastHazardKey = null
    }

    private fun speak(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "navio-${text.hashCode()}")
    }

    private fun phrase(m: ManeuverType): String = when (m) {
        ManeuverType.STRAIGHT -> "đi thẳng"
        ManeuverType.TURN_LEFT -> "rẽ trái vào"
        ManeuverType.TURN_RIGHT -> "rẽ phải vào"
        ManeuverType.SLIGHT_LEFT -> "chếch trái vào"
        ManeuverType.SLIGHT_RIGHT -> "chếch phải vào"
        ManeuverType.SHARP_LEFT -> "ngoặt trái vào"
        ManeuverType.SHARP_RIGHT -> "ngoặt phải vào"
        ManeuverType.UTURN -> "quay đầu"
        ManeuverType.ROUNDABOUT -> "vào vòng xuyến"
        ManeuverType.ARRIVE -> "đến nơi"
    }
}
