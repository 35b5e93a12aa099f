/*
 * Applies each NavTelemetry value to the main activity's views, switching between idle
 * route-planning controls and the navigating turn banner, speed cluster and stop button. It then
 * fills the texts for the visible mode: turn, speed and ETA fields plus an optional hazard icon
 * while navigating, or a rounded duration, distance and origin-to-destination line when idle with
 * a route. It runs once per telemetry emission.
 */
package com.ixronor.watchnav.mobile

import android.view.View
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import kotlin.math.roundToInt

class TelemetryCollector(private val activity: MainActivity) : kotlinx.coroutines.flow.FlowCollector<com.ixronor.watchnav.shared.NavTelemetry> {
    override suspend fun emit(value: com.ixronor.watchnav.shared.NavTelemetry) {
        val telemetry = value
        val nav = telemetry.isNavigating
        // Read as a snapshot, so a route change alone does not refresh this view until the next
        // telemetry value arrives.
        val routeReady = NavigationStateHolder.activeRoute.value != null
        val binding = activity.binding

        binding.routePlannerCard.visibility = if (nav) View.GONE else View.VISIBLE
        binding.statusRow.visibility = if (nav) View.GONE else View.VISIBLE
        binding.turnBanner.visibility = if (nav) View.VISIBLE else View.GONE
        binding.speedClusterPhone.visibility = if (nav) View.VISIBLE else View.GONE
        binding.tvWatchZoomHint.visibility = View.GONE
        binding.btnStopNav.visibility = if (nav) View.VISIBLE else View.GONE
        // Offered only when idle and a route is already planned.
        binding.btnStartRealGps.visibility = if (!nav && routeReady) View.VISIBLE else View.GONE
        binding.btnSimCurrentRoute.visibility = View.GONE
        binding.tvBottomSub.visibility = if (!nav) View.VISIBLE else View.GONE

        if (nav) {
            binding.tvStepArrow.text = activity.maneuverSymbol(telemetry.maneuver)
            binding.tvStepDistance.text = telemetry.formatStepDistance()
            binding.tvStepStreet.text = telemetry.streetName
            binding.tvSpeedLimit.text = telemetry.speedLimitLabel()
            binding.tvCurrentSpeed.text = telemetry.speedKmh.toString()
            binding.tvBottomStatus.text = telemetry.formatEtaLine()
            binding.tvBottomSub.text = "Đang truyền sang đồng hồ LEO-BX9"

            binding.tvHazardBanner.visibility = View.GONE
            if (telemetry.hazardType != com.ixronor.watchnav.shared.HazardType.NONE) {
                binding.hazardClusterPhone.visibility = View.VISIBLE
                binding.ivHazardCircle.setImageResource(activity.hazardDrawable(telemetry.hazardType))
                // The distance label hides at zero or below, though its text is still set.
                binding.tvHazardDistancePhone.visibility = if (telemetry.hazardDistanceMeters > 0) View.VISIBLE else View.GONE
                binding.tvHazardDistancePhone.text =
                    com.ixronor.watchnav.shared.NavTelemetry.formatMeters(telemetry.hazardDistanceMeters)
            } else {
                binding.hazardClusterPhone.visibility = View.GONE
            }
        } else if (routeReady) {
            // routeReady means this value was non-null when read above.
            val route = NavigationStateHolder.activeRoute.value!!
            // Rounds to whole minutes with at least 1: 20 s gives 0.33, rounded to 0, raised to 1;
            // 150 s gives 2.5, which rounds to 3.
            val minutes = (route.totalDurationSeconds / 60.0).roundToInt().coerceAtLeast(1)
            val distance = com.ixronor.watchnav.shared.NavTelemetry.formatMeters(route.totalDistanceMeters.roundToInt())
            val origin = activity.customOriginPlace?.name ?: "Vị trí hiện tại"
            binding.tvBottomStatus.text = "$minutes phút ($distance)"
            binding.tvBottomSub.text = "$origin → ${route.destinationName}"
        }
    }
}
