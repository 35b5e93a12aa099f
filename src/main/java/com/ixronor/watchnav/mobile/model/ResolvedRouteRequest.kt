package com.ixronor.watchnav.mobile.model

/** What a share or link asks for: a null origin means the live GPS position. */
data class ResolvedRouteRequest(
    val origin: GeoPoint? = null,
    val originName: String? = null,
    val destination: GeoPoint,
    val destinationName: String,
)
