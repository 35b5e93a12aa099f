package com.ixronor.watchnav.mobile.model

/** A named place picked from search, a map tap or a share; address is the second line shown. */
data class ResolvedPlace(val name: String, val address: String = "", val point: GeoPoint)
