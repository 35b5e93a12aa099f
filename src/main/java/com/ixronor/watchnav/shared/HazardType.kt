package com.ixronor.watchnav.shared

/** What the hazard slot of the telemetry shows; sent to the watch by name. */
enum class HazardType {
    NONE,
    SPEED_CAMERA,
    RED_LIGHT_CAMERA,
    TRAFFIC_LIGHT,
    WAZE_POLICE,
    WAZE_HAZARD,
    OVERSPEED,
    OFF_ROUTE,
}
