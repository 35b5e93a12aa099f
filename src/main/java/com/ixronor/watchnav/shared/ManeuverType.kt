package com.ixronor.watchnav.shared

/** The next manoeuvre. Some watch payloads send the ordinal, so the order is fixed. */
enum class ManeuverType {
    STRAIGHT,
    TURN_LEFT,
    TURN_RIGHT,
    SLIGHT_LEFT,
    SLIGHT_RIGHT,
    SHARP_LEFT,
    SHARP_RIGHT,
    UTURN,
    ROUNDABOUT,
    ARRIVE,
}
