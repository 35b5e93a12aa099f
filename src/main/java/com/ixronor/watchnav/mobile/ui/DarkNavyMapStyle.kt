/*
 * Chooses the phone map's style for each theme: the bright and fiord themes load a vector style by
 * URI, satellite and CarPlay dark are raster styles written inline. cleanExtrusionsIfAny keeps the
 * map flat by removing 3D building layers from whatever style loaded.
 */
package com.ixronor.watchnav.mobile.ui

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.FillExtrusionLayer

object DarkNavyMapStyle {

    private const val BRIGHT_URI = "https://tiles.openfreemap.org/styles/bright"
    private const val FIORD_URI = "https://tiles.openfreemap.org/styles/fiord"

    fun applyStyle(mode: MapThemeMode, applyVectorUri: (String) -> Unit, applyInlineJson: (String) -> Unit) {
        when (mode) {
            MapThemeMode.GOOGLE_BRIGHT -> applyVectorUri(BRIGHT_URI)
            MapThemeMode.GNAVI_FIORD -> applyVectorUri(FIORD_URI)
            MapThemeMode.SATELLITE -> applyInlineJson(
                rasterStyle(
                    "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}",
                    "{}",
                )
            )
            // OSM tiles inverted towards navy, as WatchTileCache tints them for the watch.
            MapThemeMode.CARPLAY_DARK -> applyInlineJson(
                rasterStyle(
                    "https://tile.openstreetmap.org/{z}/{x}/{y}.png",
                    """{"raster-brightness-max":0.35,"raster-saturation":-0.6,"raster-hue-rotate":200}""",
                )
            )
        }
    }

    private fun rasterStyle(tiles: String, paint: String): String = """
        {"version":8,"sources":{"base":{"type":"raster","tiles":["$tiles"],"tileSize":256,"maxzoom":19}},
         "layers":[{"id":"background","type":"background","paint":{"background-color":"#0D1520"}},
                   {"id":"base","type":"raster","source":"base","paint":$paint}]}
    """.trimIndent()

    fun cleanExtrusionsIfAny(style: Style) {
        style.layers.filterIsInstance<FillExtrusionLayer>().forEach { style.removeLayer(it) }
    }
}
