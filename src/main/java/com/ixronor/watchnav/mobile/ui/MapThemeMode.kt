package com.ixronor.watchnav.mobile.ui

/** The phone map's themes, in the order the theme button cycles them. */
enum class MapThemeMode(val label: String) {
    GOOGLE_BRIGHT("Bản đồ sáng"),
    SATELLITE("Vệ tinh"),
    GNAVI_FIORD("Fiord xanh đêm"),
    CARPLAY_DARK("CarPlay tối"),
}
