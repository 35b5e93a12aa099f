/*
 * Hosts the phone-side trip planner: text search, map taps or a shared Maps link produce an origin
 * and a destination, which are routed through OsrmRouter, drawn on a MapLibre map and handed to a
 * foreground navigation service by intent action. Place lookups and reverse geocoding go through
 * GoogleMapsShareResolver. The chosen route and the vehicle pose are written into
 * NavigationStateHolder, whose vehicle flow then moves the puck and camera here. Every theme
 * change replaces the whole map style, so custom sources and layers are rebuilt in the
 * style-loaded callback before any GeoJSON is written to them. The licence gate and the
 * self-update both fetch the same remote JSON on IO threads and switch to the main thread for UI.
 */
package com.ixronor.watchnav.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.provider.Settings
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ixronor.watchnav.mobile.databinding.ActivityMainBinding
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace
import com.ixronor.watchnav.mobile.model.ResolvedRouteRequest
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver
import com.ixronor.watchnav.mobile.net.OsrmRouter
import com.ixronor.watchnav.mobile.net.resolveShareToRouteRequest
import com.ixronor.watchnav.mobile.net.reverseGeocodeName
import com.ixronor.watchnav.mobile.render.WatchCropGenerator
import com.ixronor.watchnav.mobile.render.WatchTileCache
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.state.AnalyticsTracker
import com.ixronor.watchnav.mobile.state.LicenseManager
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.OfflineVietnamData
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.mobile.sync.HuaweiWearSyncManager
import com.ixronor.watchnav.mobile.sync.WearSyncManager
import com.ixronor.watchnav.mobile.ui.DarkNavyMapStyle
import com.ixronor.watchnav.mobile.ui.MapThemeMode
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import com.google.android.gms.location.LocationServices
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

class MainActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityMainBinding
    /**
     * Created in code rather than inflated, so it can be given texture mode; every activity
     * lifecycle callback below has to be forwarded to it.
     */
    private lateinit var mainMapView: MapView
    /**
     * Null until getMapAsync delivers the map. Every map call goes through ?., so taps, GPS fixes
     * or routes that arrive earlier are not drawn; the style-loaded callback redraws from state
     * later.
     */
    internal var mainMap: MapLibreMap? = null

    /** Điểm xuất phát tùy chỉnh (tự gõ hoặc chạm trên bản đồ). Null = dùng GPS. */
    internal var customOriginPlace: ResolvedPlace? = null

    /** Điểm đến đã xác định */
    internal var destinationPlace: ResolvedPlace? = null
        private set

    /** Autocomplete debounce */
    internal var searchDebounceJob: Job? = null

    /** Bỏ qua autocomplete khi chương trình tự đặt chữ vào ô */
    internal var suppressAutocomplete = false

    /** Ô nào đang được quan tâm nhất khi chạm vào bản đồ */
    internal var activeEditingField: EditingField = EditingField.DESTINATION

    /**
     * Gate for camera following: updateCamerasAndPuck moves the camera only when this is true and
     * telemetry reports isNavigating. It is set true whenever navigation or a simulation is
     * started from here.
     */
    private var followVehicleOnMainMap = true
    /**
     * IO job that scans POIs along the latest route. It is cancelled before each new scan, when
     * navigation stops and when the destination is cleared, so an older scan can't redraw a
     * replaced route.
     */
    private var backgroundPoiScanJob: Job? = null
    /** The latest route preview; a newer preview cancels it, so a late answer can't replace its route. */
    private var routePreviewJob: Job? = null

    /**
     * Shared index into watchViewWidthsM and watchZoomHints; tapping the hint advances it modulo
     * 3, e.g. 2 → 0.
     */
    private var watchZoomIdx = 0
    /**
     * Watch map view widths in meters, passed to WatchCropGenerator.setViewWidthMeters. Their
     * order must match watchZoomHints index for index.
     */
    private val watchViewWidthsM = doubleArrayOf(600.0, 900.0, 350.0)
    /**
     * Label shown for each width in watchViewWidthsM; index 0 is the start state set in onCreate.
     */
    private val watchZoomHints = arrayOf("⌚ 600m (Chạm đổi)", "⌚ 900m (Toàn cảnh)", "⌚ 350m (Cận cảnh)")

    /**
     * Which text field a map tap or a picked suggestion is written into.
     */
    enum class EditingField { ORIGIN, DESTINATION }

    /**
     * Registered as a field so it exists before the activity starts. Whatever the user grants or
     * denies, the callback attempts a GPS fetch, and fetchLiveGpsLocation returns early if no
     * location permission is held.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        lifecycleScope.launch {
            onPermissionResult()
        }
    }

    /**
     * Order matters: MapLibre must be initialised before any MapView exists, so it runs before
     * super and inflation. After that the map view is created and given onCreate, the watch
     * renderer and offline data are prepared, map, inputs and observers are wired, and only then
     * do permissions, the share intent and licence checks run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        MapLibre.getInstance(applicationContext)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Texture mode makes MapLibre render into a TextureView instead of a SurfaceView.
        val mapOptions = MapLibreMapOptions.createFromAttributes(this).textureMode(true)
        mainMapView = MapView(this, mapOptions)
        binding.mainMapContainer.addView(mainMapView)
        // The MapView gets the saved bundle so it can restore its own state; the remaining
        // lifecycle calls are forwarded at the end of the class.
        mainMapView.onCreate(savedInstanceState)

        // Khởi tạo nhanh bộ vẽ tĩnh đồng hồ
        WatchCropGenerator.init(this)
        // Starts at index 0, i.e. a 600 m wide watch view.
        WatchCropGenerator.viewWidthMeters = watchViewWidthsM[watchZoomIdx]
        // Passes null as snapshot provider; onDestroy does the same.
        NavigationStateHolder.setMapSnapshotProvider(null)
        OfflineVietnamData.ensureLoadedAsync(this)

        setupMaps()
        setupOriginAndDestinationInputs()
        observeState()
        requestNeededPermissions()
        lifecycleScope.launch { WearSyncManager.refreshConnectedWatch(this@MainActivity) }
        // Handles a share or view intent that launched the activity cold; intents arriving while
        // it runs come through onNewIntent.
        handleIncomingShareIntent(intent)
        checkLicensePolicyAsync()
        AnalyticsTracker.track(this, "app_open")
    }

    /**
     * Runs when the activity already exists, e.g. a second share. setIntent replaces the stored
     * intent before it is processed, and the licence check and app_open event repeat as in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIncomingShareIntent(intent)
        checkLicensePolicyAsync()
        AnalyticsTracker.track(this, "app_open")
    }

    private fun setupMaps() {
        // Map setup completes asynchronously; until this callback runs, mainMap stays null.
        mainMapView.getMapAsync { map ->
            mainMap = map
            map.uiSettings.isCompassEnabled = true
            map.uiSettings.isLogoEnabled = false
            map.uiSettings.isAttributionEnabled = false
            // Loads the current theme's style; custom layers and pins are only added once that
            // style finishes loading.
            applyThemeToMainMap(NavigationStateHolder.mapTheme.value)
            val vehPt = NavigationStateHolder.vehiclePoint.value
            // Centres on the last known vehicle point at zoom 14.8 with no animation.
            map.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(LatLng(vehPt.lat, vehPt.lon)).zoom(14.8).build()
                )
            )

            // While navigating, taps return false and are left to the map. Otherwise the tap is
            // consumed, the keyboard and suggestions close, and the tapped point is
            // reverse-geocoded into the target field before a route preview is attempted.
            map.addOnMapClickListener { latLng ->
                if (NavigationStateHolder.telemetry.value.isNavigating) return@addOnMapClickListener false
                hideKeyboard()
                binding.suggestionsContainer.visibility = View.GONE
                
                val selectPt = GeoPoint(latLng.latitude, latLng.longitude)
                // Ô nào đang có Focus (hoặc đang gõ tùy chỉnh xuất phát) thì ghim điểm vào đó
                val targetField = if (binding.etOrigin.hasFocus()) EditingField.ORIGIN else activeEditingField
                // Reverse geocoding suspends, so the place is applied inside a coroutine; the
                // listener itself returns true immediately.
                lifecycleScope.launch {
                    setupMapsPlaceAction(this@MainActivity, selectPt, targetField)
                }
                true
            }
        }
    }

    private fun setupOriginAndDestinationInputs() {
        // While customOriginPlace is null the origin field shows a GPS placeholder. It is blanked
        // on focus so typing starts clean, and restored on blur if the user left it empty.
        binding.etOrigin.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                activeEditingField = EditingField.ORIGIN
                // Xóa trắng "Vị trí hiện tại (GPS)" khi chạm lấy focus để người dùng gõ ngay
                if (customOriginPlace == null) {
                    // Quiet set, so blanking the placeholder does not start an autocomplete
                    // search.
                    setTextQuietly(binding.etOrigin, "")
                }
            } else {
                // Nếu bỏ trống, phục hồi lại label mặc định
                if (binding.etOrigin.text.isNullOrBlank() && customOriginPlace == null) {
                    setTextQuietly(binding.etOrigin, "Vị trí hiện tại (GPS)")
                }
            }
        }
        // Losing destination focus changes nothing, so the last focused field stays the tap
        // target.
        binding.etDestination.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                activeEditingField = EditingField.DESTINATION
            }
        }

        // Both fields share one job and one suggestion container, so typing in one cancels a
        // pending search from the other.
        attachAutocompleteWatcher(binding.etOrigin, EditingField.ORIGIN)
        attachAutocompleteWatcher(binding.etDestination, EditingField.DESTINATION)

        // The origin field also accepts NEXT, so moving on from it via the keyboard resolves its
        // text; the destination field accepts DONE instead.
        binding.etOrigin.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT) {
                resolveManualFieldText(EditingField.ORIGIN)
                true
            } else false
        }
        binding.etDestination.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                resolveManualFieldText(EditingField.DESTINATION)
                true
            } else false
        }

        // Returns the origin to live GPS: clears the custom place, restores the label, fetches a
        // fix with camera move, redraws pins and re-previews if a destination exists.
        binding.btnUseMyGpsOrigin.setOnClickListener {
            customOriginPlace = null
            setTextQuietly(binding.etOrigin, "Vị trí hiện tại (GPS)")
            binding.suggestionsContainer.visibility = View.GONE
            hideKeyboard()
            lifecycleScope.launch {
                setupInputsLocationAction(this@MainActivity)
            }
        }

        // Cancels a preview or POI scan still running, resets the destination UI and clears the
        // route both in state and on the map. The origin pin stays, because
        // updateOriginAndDestPins still draws the effective origin.
        binding.btnClearDest.setOnClickListener {
            routePreviewJob?.cancel()
            backgroundPoiScanJob?.cancel()
            destinationPlace = null
            setTextQuietly(binding.etDestination, "")
            binding.btnClearDest.visibility = View.GONE
            binding.suggestionsContainer.visibility = View.GONE
            binding.btnStartRealGps.visibility = View.GONE
            binding.btnSimCurrentRoute.visibility = View.GONE
            NavigationStateHolder.setRoute(null)
            clearRouteLayers()
            updateOriginAndDestPins()
            binding.tvBottomStatus.text = "Chọn Nơi đi & Nơi đến hoặc chạm bản đồ"
            binding.tvBottomSub.text = "Chạm ô nào rồi chấm lên bản đồ sẽ gán cho ô đó"
        }

        // Swapping needs a destination. Without a custom origin, a place at the current vehicle
        // point stands in, so after the swap the old GPS position becomes a fixed destination
        // rather than a live one.
        binding.btnSwapPoints.setOnClickListener {
            val origin = customOriginPlace ?: ResolvedPlace(
                name = "Vị trí hiện tại",
                point = NavigationStateHolder.vehiclePoint.value
            )
            val dest = destinationPlace ?: return@setOnClickListener
            setOriginPlace(dest)
            setDestinationPlace(origin)
            previewRouteIfBothReady(false)
        }

        // cycleMapTheme advances and returns the new theme; applying it reloads the whole style,
        // which in turn re-adds layers and redraws any active route.
        binding.btnMapStyle.setOnClickListener {
            val nextTheme = NavigationStateHolder.cycleMapTheme()
            Toast.makeText(this, nextTheme.label, Toast.LENGTH_SHORT).show()
            applyThemeToMainMap(nextTheme)
        }

        // Opens the Maps app if installed, otherwise a browser VIEW intent; runCatching swallows a
        // failed launch so the toast hint is all the user sees.
        binding.btnOpenGoogleMaps.setOnClickListener {
            // Ưu tiên mở thẳng app Google Maps, nếu không có thì mở trình duyệt để chọn tìm kiếm
            val gmIntent = packageManager.getLaunchIntentForPackage("com.google.android.apps.maps")
                ?: Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://maps.google.com"))
            
            Toast.makeText(this, "Tìm đường trên Google Maps → bấm ⋮ (Chia sẻ đường đi) → chọn DongHo Map!", Toast.LENGTH_LONG).show()
            runCatching { startActivity(gmIntent) }
        }

        binding.btnUpdateApp.setOnClickListener {
            checkAndInstallUpdate()
        }

        // If this app is not an enabled notification listener, the chip opens the listener
        // settings screen; otherwise it forces a watch connection check with toast and refreshes
        // its own text.
        binding.tvStatusChip.setOnClickListener {
            if (!isNotificationListenerEnabled()) {
                startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            } else {
                lifecycleScope.launch {
                    setupInputsWatchAction(this@MainActivity)
                }
            }
        }

        // No active route means nothing starts. The vehicle is snapped to the route's first point,
        // or the effective origin if the geometry is empty, facing along the first segment, before
        // GPS navigation is requested from the service.
        binding.btnStartRealGps.setOnClickListener {
            val route = NavigationStateHolder.activeRoute.value ?: return@setOnClickListener
            val effectiveOrigin = route.geometry.firstOrNull() ?: getEffectiveOriginPoint() ?: return@setOnClickListener
            // Bearing from the first two route points; a route with fewer than two points starts
            // facing 0.
            val initBearing = if (route.geometry.size >= 2) route.geometry[0].bearingTo(route.geometry[1]) else 0f
            NavigationStateHolder.updateVehiclePose(effectiveOrigin, initBearing)
            followVehicleOnMainMap = true
            startNavService(NavigationForegroundService.ACTION_START_GPS)
        }

        // Simulation only runs on a route that is already set; without one the tap does nothing.
        binding.btnSimCurrentRoute.setOnClickListener {
            if (NavigationStateHolder.activeRoute.value != null) {
                followVehicleOnMainMap = true
                startNavService(NavigationForegroundService.ACTION_START_SIM)
                Toast.makeText(this, "Đang chạy thử trên tuyến đã chọn!", Toast.LENGTH_SHORT).show()
            }
        }

        // Cycles watch width 600 → 900 → 350 → 600 m. WatchCropGenerator.init is called again each
        // time before the new width is set.
        binding.tvWatchZoomHint.setOnClickListener {
            watchZoomIdx = (watchZoomIdx + 1) % watchViewWidthsM.size
            WatchCropGenerator.init(this)
            WatchCropGenerator.viewWidthMeters = watchViewWidthsM[watchZoomIdx]
            binding.tvWatchZoomHint.text = watchZoomHints[watchZoomIdx]
        }

        // Stops any POI scan and the service, then zooms the phone map back out to the whole route
        // if one is still stored.
        binding.btnStopNav.setOnClickListener {
            backgroundPoiScanJob?.cancel()
            startNavService(NavigationForegroundService.ACTION_STOP)
            NavigationStateHolder.activeRoute.value?.let { fitRouteOverviewBriefly(it) }
        }
        // Sends the opposite of the current voiceMuted value as an action; this activity only
        // reads that flag and never writes it.
        binding.btnVoiceMute.setOnClickListener {
            val muted = !NavigationStateHolder.voiceMuted.value
            val action = if (muted) NavigationForegroundService.ACTION_MUTE_VOICE else NavigationForegroundService.ACTION_UNMUTE_VOICE
            startNavService(action)
        }
    }

    // ------------------------------------------------------
    // AUTOCOMPLETE
    // ------------------------------------------------------
    private fun attachAutocompleteWatcher(editText: EditText, field: EditingField) {
        // AutocompleteWatcher skips programmatic edits, cancels the previous lookup and searches
        // after a short pause once the trimmed query has two characters.
        editText.addTextChangedListener(AutocompleteWatcher(field, this))
    }

    /**
     * Rebuilds the suggestion list from scratch each call; an empty list hides the container. Each
     * place becomes a clickable vertical row with a title, an optional address line and a 1 px
     * divider after it.
     */
    internal fun renderSuggestions(items: List<ResolvedPlace>, targetField: EditingField) {
        val container = binding.suggestionsContainer
        container.removeAllViews()
        if (items.isEmpty()) {
            container.visibility = View.GONE
            return
        }

        items.forEach { place ->
            val item = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(8, 16, 8, 16)
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    container.visibility = View.GONE
                    hideKeyboard()
                    // After choosing an origin the active field moves to destination, so the next
                    // map tap sets the destination.
                    if (targetField == EditingField.ORIGIN) {
                        setOriginPlace(place)
                        activeEditingField = EditingField.DESTINATION
                    } else {
                        setDestinationPlace(place)
                    }
                    previewRouteIfBothReady(false)
                }
            }

            val title = TextView(this).apply {
                // The coloured dot marks which field the suggestion will fill.
                text = if (targetField == EditingField.ORIGIN) "🔵 ${place.name}" else "🔴 ${place.name}"
                setTextColor(Color.parseColor("#F8FAFC"))
                textSize = 14f
                maxLines = 1
            }
            item.addView(title)

            // Address line is added only when non-blank, so rows differ in height.
            if (place.address.isNotBlank()) {
                val subt = TextView(this).apply {
                    text = place.address
                    setTextColor(Color.parseColor("#94A3B8"))
                    textSize = 12f
                    maxLines = 1
                    setPadding(24, 2, 0, 0)
                }
                item.addView(subt)
            }

            val divider = View(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1)
                setBackgroundColor(Color.parseColor("#2694A3B8")) // Trắng mờ
            }

            container.addView(item)
            container.addView(divider)
        }
        container.visibility = View.VISIBLE
    }

    /**
     * Keyboard search action: takes the first search result for the typed text. Blank text and the
     * GPS placeholder label are skipped, and no result leaves the field and route unchanged.
     */
    private fun resolveManualFieldText(field: EditingField) {
        val et = if (field == EditingField.ORIGIN) binding.etOrigin else binding.etDestination
        val query = et.text?.toString()?.trim().orEmpty()
        if (query.isBlank() || query ==  "Vị trí hiện tại (GPS)") return
        hideKeyboard()
        binding.suggestionsContainer.visibility = View.GONE
        lifecycleScope.launch {
            resolveManualFieldTextAction(query, this@MainActivity, field)
        }
    }

    /**
     * Besides storing the place and its label, it moves the vehicle pose to the chosen origin with
     * the current bearing, so the puck jumps to the manual origin.
     */
    internal fun setOriginPlace(place: ResolvedPlace) {
        customOriginPlace = place
        setTextQuietly(binding.etOrigin, place.name)
        NavigationStateHolder.updateVehiclePose(place.point, NavigationStateHolder.vehicleBearing.value)
        updateOriginAndDestPins()
    }

    /**
     * Makes the clear button visible and redraws pins; it does not trigger routing itself, callers
     * do.
     */
    internal fun setDestinationPlace(place: ResolvedPlace) {
        destinationPlace = place
        setTextQuietly(binding.etDestination, place.name)
        binding.btnClearDest.visibility = View.VISIBLE
        updateOriginAndDestPins()
    }

    /**
     * TextWatcher callbacks fire synchronously inside setText, so afterTextChanged sees
     * suppressAutocomplete still true and skips. The cursor is put at the end of the new text.
     */
    private fun setTextQuietly(et: EditText, value: String) {
        suppressAutocomplete = true
        et.setText(value)
        et.setSelection(value.length)
        suppressAutocomplete = false
    }

    /**
     * A custom origin wins; otherwise the last GPS fix, which is null until a fix has been stored.
     */
    internal fun getEffectiveOriginPoint(): GeoPoint? {
        return customOriginPlace?.point ?: NavigationStateHolder.lastGpsFix.value
    }

    /**
     * Handles only SEND and VIEW intents carrying either text or a data URI. Resolution runs
     * asynchronously and either applies the route request with auto start or shows a toast; the
     * action is then blanked so the same intent is not handled again.
     */
    private fun handleIncomingShareIntent(intent: Intent?) {
        val safeIntent = intent ?: return
        val action = safeIntent.action
        if (action == Intent.ACTION_SEND || action == Intent.ACTION_VIEW) {
            val sharedText = safeIntent.getStringExtra(Intent.EXTRA_TEXT)
            val incomingData = safeIntent.data
            
            if (sharedText.isNullOrBlank() && incomingData == null) return
            
            binding.suggestionsContainer.visibility = View.GONE
            binding.tvBottomStatus.text = "⚡ Đang lấy Nơi đi & Nơi đến từ Google Maps..."
            
            lifecycleScope.launch {
                val request = resolveShareToRouteRequest(sharedText, incomingData, this@MainActivity)
                if (request != null) {
                    // Passing true makes a shared route start GPS navigation as soon as it has
                    // been computed.
                    applyResolvedRouteRequest(request, true)
                } else {
                    Toast.makeText(
                        this@MainActivity, 
                        "Không đọc được liên kết. Hãy bấm Chia sẻ địa điểm hoặc Chia sẻ đường đi!", 
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // Xóa action để không xử lý lại intent này
            safeIntent.action = ""
        }
    }

    /**
     * A null origin means live GPS: the custom origin is cleared and a fix fetched without moving
     * the camera. Otherwise the supplied origin name is used, or reverse-geocoded if blank. The
     * destination is always set from the request before a preview is attempted.
     */
    internal suspend fun applyResolvedRouteRequest(req: ResolvedRouteRequest, autoStartNav: Boolean) {
        if (req.origin == null) {
            customOriginPlace = null
            setTextQuietly(binding.etOrigin, "Vị trí hiện tại (GPS)")
            fetchLiveGpsLocation(false)
        } else {
            val oLabel = req.originName?.takeIf { it.isNotBlank() } ?: reverseGeocodeName(this, req.origin)
            setOriginPlace(ResolvedPlace(name = oLabel, point = req.origin))
        }
        setDestinationPlace(ResolvedPlace(name = req.destinationName, point = req.destination))
        previewRouteIfBothReady(autoStartNav)
    }

    /**
     * Without a destination it only re-centres on a custom origin at zoom 15.4. With one, it
     * refreshes GPS when no custom origin is set, routes, stores and draws the result, fits the
     * camera, fills the bottom text, optionally starts navigation, and finally scans POIs in the
     * background and redraws.
     */
    internal fun previewRouteIfBothReady(autoStartNav: Boolean) {
        val dest = destinationPlace ?: run {
            customOriginPlace?.let { mainMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.point.lat, it.point.lon), 15.4)) }
            return
        }

        routePreviewJob?.cancel()
        routePreviewJob = lifecycleScope.launch {
            // Refreshes the fix only when no custom origin exists, and without camera movement.
            if (customOriginPlace == null) fetchLiveGpsLocation(false)
            val effectiveOrigin = getEffectiveOriginPoint()
            if (effectiveOrigin == null) {
                Toast.makeText(this@MainActivity, "Chưa lấy được vị trí GPS. Hãy bật Định vị hoặc chọn Nơi đi thủ công.", Toast.LENGTH_LONG).show()
                binding.tvBottomStatus.text = "Chưa có vị trí GPS"
                return@launch
            }

            val originLabel = customOriginPlace?.name ?: "Vị trí hiện tại"
            binding.tvBottomStatus.text = "⚡ Đang tìm đường: $originLabel → ${dest.name}..."
            binding.tvBottomSub.text = "Vui lòng chờ giây lát..."

            // A null result means no road route was found; a toast and status text are shown and
            // the stored route is left as it was.
            val routeResult = OsrmRouter.fetchRoute(origin = effectiveOrigin, destination = dest.point, destinationName = dest.name)
            if (routeResult == null) {
                Toast.makeText(this@MainActivity, "Không tìm thấy đường bộ giữa 2 điểm này!", Toast.LENGTH_LONG).show()
                binding.tvBottomStatus.text = "Không tính được đường bộ"
                return@launch
            }

            // Route goes into shared state before drawing, so a style reload during the wait can
            // still draw it from activeRoute.
            NavigationStateHolder.setRoute(routeResult)
            val startBearing = if (routeResult.geometry.size >= 2) routeResult.geometry[0].bearingTo(routeResult.geometry[1]) else 0f
            // Vehicle is placed at the origin facing along the first segment, as in the real GPS
            // start button.
            NavigationStateHolder.updateVehiclePose(effectiveOrigin, startBearing)
            // Làm nóng cache ảnh bản đồ quanh điểm xuất phát
            WatchTileCache.warmUpAround(
                effectiveOrigin,
                NavigationStateHolder.mapTheme.value == MapThemeMode.SATELLITE
            )

            // If the style is not loaded yet nothing is drawn here; the style-loaded callback
            // draws activeRoute later.
            mainMap?.style?.let { drawRouteOnStyle(it, routeResult) }
            fitRouteOverviewBriefly(routeResult)

            // Minutes are rounded and floored at 1, e.g. 20 s → 0.33 → 0 → 1 min, 150 s → 2.5 → 3
            // min.
            val mins = (routeResult.totalDurationSeconds / 60.0).roundToInt().coerceAtLeast(1)
            val dist = NavTelemetry.formatMeters(routeResult.totalDistanceMeters.roundToInt())
            binding.tvBottomStatus.text = "$mins phút ($dist)"
            binding.tvBottomSub.text = "$originLabel → ${dest.name}"
            binding.btnStartRealGps.visibility = View.VISIBLE
            // After a preview only the real GPS start is offered; the simulation button stays
            // hidden.
            binding.btnSimCurrentRoute.visibility = View.GONE

            if (autoStartNav) {
                followVehicleOnMainMap = true
                startNavService(NavigationForegroundService.ACTION_START_GPS)
            }
            // The previous scan is cancelled so only the newest route's scan can redraw.
            backgroundPoiScanJob?.cancel()
            // The scan runs on IO; previewFastRoute stores the route with what it found and
            // redraws it on Main, so the POI layer is rebuilt from RoadKnowledge.mergedPois.
            backgroundPoiScanJob = lifecycleScope.launch(Dispatchers.IO) {
                previewFastRoute(this, routeResult)
            }
        }
    }

    /**
     * setStyle replaces all sources and layers, so the callback rebuilds the custom layers, pins,
     * route and puck each time. DarkNavyMapStyle chooses between a style URI and inline JSON for
     * the mode; both paths share the same callback.
     */
    private fun applyThemeToMainMap(mode: MapThemeMode) {
        val onStyle = Style.OnStyleLoaded { style ->
            DarkNavyMapStyle.cleanExtrusionsIfAny(style)
            // false selects the thicker phone line widths.
            initRouteAndPoiLayers(style, false)
            updateOriginAndDestPins()
            NavigationStateHolder.activeRoute.value?.let { drawRouteOnStyle(style, it) }
            updateCamerasAndPuck(NavigationStateHolder.vehiclePoint.value, NavigationStateHolder.vehicleBearing.value)
        }
        DarkNavyMapStyle.applyStyle(
            mode = mode,
            applyVectorUri = { uri -> mainMap?.setStyle(Style.Builder().fromUri(uri), onStyle) },
            applyInlineJson = { json -> mainMap?.setStyle(Style.Builder().fromJson(json), onStyle) }
        )
    }

    /**
     * Fits every route point into view with padding left 130, top 380, right 130, bottom 260 px
     * over 600 ms. Fewer than two points does nothing, and runCatching absorbs bounds or camera
     * exceptions.
     */
    private fun fitRouteOverviewBriefly(route: ActiveRoute) {
        if (route.geometry.size < 2) return
        runCatching {
            val boundsBuilder = LatLngBounds.Builder()
            route.geometry.forEach { p -> boundsBuilder.include(LatLng(p.lat, p.lon)) }
            mainMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 130, 380, 130, 260), 600)
        }
    }

    /**
     * Both collectors run only while the activity is at least STARTED and restart on each start.
     * Vehicle point changes move the puck using the bearing read at that moment; watch name
     * changes update the status chip.
     */
    private fun observeState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeState(this)
            }
        }
    }

    /**
     * Combines watch connection state and notification-listener state into one chip line; the
     * coloured dot reflects only whether a watch name is known.
     */
    internal fun updateStatusChipText(watchName: String?) {
        val watchText = watchName ?: "Chưa kết nối đồng hồ"
        val notifText = if (isNotificationListenerEnabled()) "Bắt GMap bật" else "Chạm bật GMap"
        binding.tvStatusChip.text = "$watchText · $notifText"
        binding.tvStatusChip.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (watchName != null) R.drawable.dot_connected else R.drawable.dot_disconnected, 0, 0, 0
        )
        binding.tvWatchBadge.visibility = View.GONE
    }

    /**
     * The setting holds colon-separated listener component names; the check is a plain substring
     * match on this package name, and a missing setting counts as disabled.
     */
    private fun isNotificationListenerEnabled(): Boolean {
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: ""
        return flat.contains(packageName)
    }

    /**
     * The puck source is updated on every call once the style is loaded. The camera follows only
     * in follow mode while navigating: zoom 15.55, tilt 28, rotated to the bearing, animated over
     * 650 ms.
     */
    internal fun updateCamerasAndPuck(pt: GeoPoint, bearing: Float) {
        val fc = JSONObject().apply {
            put("type", "Feature")
            put("geometry", JSONObject().apply {
                put("type", "Point")
                // GeoJSON coordinate order is longitude first, then latitude.
                put("coordinates", JSONArray().put(pt.lon).put(pt.lat))
            })
        }.toString()
        mainMap?.style?.getSourceAs<GeoJsonSource>("dongho-puck-src")?.setGeoJson(fc)

        if (followVehicleOnMainMap && NavigationStateHolder.telemetry.value.isNavigating) {
            mainMap?.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(LatLng(pt.lat, pt.lon)).zoom(15.55).bearing(bearing.toDouble()).tilt(28.0).build()
                ), 650
            )
        }
    }

    // ------------------------------------------------------
    // VẼ ĐƯỜNG LÊN ĐIỆN THOẠI
    // ------------------------------------------------------
    private fun initRouteAndPoiLayers(style: Style, isWatchPreview: Boolean) {
        // The route source already existing means this style instance was initialised; the guard
        // stops repeated addSource calls, which MapLibre rejects for an existing id.
        if (style.getSource("dongho-route-src") != null) return
        
        // Sources start empty; the pin, route and puck methods fill them later through setGeoJson.
        style.addSource(GeoJsonSource("dongho-route-src"))
        style.addSource(GeoJsonSource("dongho-origin-src"))
        style.addSource(GeoJsonSource("dongho-dest-src"))
        style.addSource(GeoJsonSource("dongho-poi-src"))
        style.addSource(GeoJsonSource("dongho-puck-src"))

        // Casing is wider than the core line so a darker border shows on both sides: phone 11 vs
        // 6.8, preview 7.2 vs 4.4.
        val routeWidth = if (isWatchPreview) 7.2f else 11.0f
        val lineWidth = if (isWatchPreview) 4.4f else 6.8f

        // Viền ngoài đường Xanh Đậm
        style.addLayer(LineLayer("dongho-route-casing", "dongho-route-src").withProperties(
            PropertyFactory.lineColor(Color.parseColor("#185ABC")),
            PropertyFactory.lineWidth(routeWidth),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
        ))
        
        // Nét lõi xanh tươi Google Maps
        style.addLayer(LineLayer("dongho-route-line", "dongho-route-src").withProperties(
            PropertyFactory.lineColor(Color.parseColor("#4285F4")),
            PropertyFactory.lineWidth(lineWidth),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
        ))

        // Điểm dừng Origin tĩnh nút chấm điểm A
        style.addLayer(CircleLayer("dongho-origin-layer", "dongho-origin-src").withProperties(
            PropertyFactory.circleRadius(7.5f),
            PropertyFactory.circleColor(Color.parseColor("#10B981")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(2.5f)
        ))

        // Cờ/Ghim đỏ Destination
        style.addLayer(CircleLayer("dongho-dest-layer", "dongho-dest-src").withProperties(
            PropertyFactory.circleRadius(8.5f),
            PropertyFactory.circleColor(Color.parseColor("#EA4335")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(2.5f)
        ))

        // Ảnh tĩnh đồng bộ icon cảnh báo cho bản đồ MapLibre
        style.addImage("poi-red-cam", createMapPoiBitmap(R.drawable.ic_hazard_red_light_camera, Color.parseColor("#EF4444")))
        // Image names must equal the values poiIconKey returns, because the POI layer looks up its
        // icon from each feature's icon property.
        style.addImage("poi-speed-cam", createMapPoiBitmap(R.drawable.ic_hazard_speed_camera, Color.parseColor("#EF4444")))
        style.addImage("poi-traffic-light", createMapPoiBitmap(R.drawable.ic_hazard_traffic_light, Color.parseColor("#0F172A")))
        style.addImage("poi-police", createMapPoiBitmap(R.drawable.ic_hazard_police, Color.parseColor("#2563EB")))
        style.addImage("poi-warning", createMapPoiBitmap(R.drawable.ic_hazard_warning, Color.parseColor("#F59E0B")))

        // Icon is read per feature from properties.icon; overlap and ignore-placement stop
        // collision rules from hiding any POI.
        style.addLayer(SymbolLayer("dongho-poi-layer", "dongho-poi-src").withProperties(
            PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconSize(0.66f),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true)
        ))

        // Added after route, pins and POIs, so the vehicle puck draws on top of them.
        style.addLayer(CircleLayer("dongho-puck-layer", "dongho-puck-src").withProperties(
            PropertyFactory.circleRadius(8.5f),
            PropertyFactory.circleColor(Color.parseColor("#1A73E8")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(3.0f)
        ))

        // Called only from here, so it relies on the same one-time guard at the top of the method.
        addVietnamIslandsOverlay(style)
    }

    /**
     * Adds two generated badge images and a fixed two-point source whose features name those
     * images through their icon property, shown as always-visible symbols.
     */
    private fun addVietnamIslandsOverlay(style: Style) {
        style.addImage("vn-hoang-sa", createVietnamIslandBadge("Hoàng Sa là của Việt Nam"))
        style.addImage("vn-truong-sa", createVietnamIslandBadge("Trường Sa là của Việt Nam"))

        val source = GeoJsonSource("navio-vn-islands-src")
        source.setGeoJson(
            """
            {
              "type": "FeatureCollection",
              "features": [
                {
                  "type": "Feature",
                  "geometry": { "type": "Point", "coordinates": [112.00, 16.50] },
                  "properties": { "icon": "vn-hoang-sa" }
                },
                {
                  "type": "Feature",
                  "geometry": { "type": "Point", "coordinates": [114.20, 10.30] },
                  "properties": { "icon": "vn-truong-sa" }
                }
              ]
            }
            """.trimIndent()
        )
        // The source is added with its data already set, and before the layer that refers to it.
        style.addSource(source)

        style.addLayer(
            SymbolLayer("navio-vn-islands-layer", "navio-vn-islands-src").withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconSize(0.85f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)
            )
        )
    }

    /**
     * Draws a five-pointed star above a bold centred label into a bitmap. Sizes scale with density
     * but at least 2×; at density 2 the text is 28 px, padding 24, star radius 32 and height 108 +
     * 24 = 132 px.
     */
    private fun createVietnamIslandBadge(label: String): Bitmap {
        val scale = resources.displayMetrics.density.coerceAtLeast(2f)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#DC2626")
            textSize = 14f * scale
            typeface = android.graphics.Typeface.create(
                android.graphics.Typeface.DEFAULT,
                android.graphics.Typeface.BOLD
            )
            textAlign = Paint.Align.CENTER
        }
        val outlinePaint = Paint(textPaint).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3.5f * scale
            strokeJoin = Paint.Join.ROUND
        }

        val textWidth = textPaint.measureText(label)
        val padding = 12f * scale
        val starRadius = 16f * scale
        val markerHeight = starRadius * 2f + 22f * scale
        // Width fits the text plus padding on both sides but never below 1.5 star diameters, e.g.
        // 96 px at scale 2.
        val width = maxOf((textWidth + padding * 2).toInt(), (starRadius * 3f).toInt())
        val height = (markerHeight + 6f * scale * 2).toInt()

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = width / 2f
        val starCy = starRadius + 6f * scale
        val innerRadius = starRadius * 0.42f

        val starPath = Path()
        // Ten vertices 36° apart alternate outer and inner radius, starting at -90° so the first
        // point faces straight up.
        for (i in 0 until 10) {
            val angle = Math.toRadians(-90.0 + i * 36.0)
            val r = if (i % 2 == 0) starRadius else innerRadius
            val x = cx + (r * Math.cos(angle)).toFloat()
            val y = starCy + (r * Math.sin(angle)).toFloat()
            if (i == 0) starPath.moveTo(x, y) else starPath.lineTo(x, y)
        }
        starPath.close()

        val starOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2.5f * scale
            strokeJoin = Paint.Join.ROUND
        }
        val starRed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#EF4444")
            style = Paint.Style.FILL
        }

        // White stroke first, then red fill over it, so only the outer half of the stroke stays
        // visible as a border.
        canvas.drawPath(starPath, starOutline)
        canvas.drawPath(starPath, starRed)

        // Text baseline sits one star diameter below the star centre.
        val textY = starCy + starRadius * 2f
        // White stroked text drawn under the red text works as an outline around each glyph.
        canvas.drawText(label, cx, textY, outlinePaint)
        canvas.drawText(label, cx, textY, textPaint)

        return bitmap
    }

    /**
     * The origin pin keeps its last position when there is no effective origin; the destination
     * pin is emptied when no destination is set.
     */
    internal fun updateOriginAndDestPins() {
        val style = mainMap?.style ?: return
        getEffectiveOriginPoint()?.let { o ->
            style.getSourceAs<GeoJsonSource>("dongho-origin-src")?.setGeoJson(pointFeatureJson(o))
        }
        destinationPlace?.point?.let { d ->
            style.getSourceAs<GeoJsonSource>("dongho-dest-src")?.setGeoJson(pointFeatureJson(d))
        } ?: style.getSourceAs<GeoJsonSource>("dongho-dest-src")?.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}")
    }

    /**
     * Builds a single Point feature in lon, lat order, shared by the origin and destination pins.
     */
    private fun pointFeatureJson(pt: GeoPoint): String {
        return JSONObject().apply {
            put("type", "Feature")
            put("geometry", JSONObject().apply {
                put("type", "Point")
                put("coordinates", JSONArray().put(pt.lon).put(pt.lat))
            })
        }.toString()
    }

    /**
     * Writes the route as one LineString feature, sets both pins from the route geometry, and
     * rebuilds the whole POI collection from RoadKnowledge.mergedPois each call.
     */
    internal fun drawRouteOnStyle(style: Style, route: ActiveRoute) {
        val coordinates = JSONArray()
        route.geometry.forEach { coordinates.put(JSONArray().put(it.lon).put(it.lat)) }
        val routeGeoJson = JSONObject().apply {
            put("type", "Feature")
            put("geometry", JSONObject().apply {
                put("type", "LineString")
                put("coordinates", coordinates)
            })
        }.toString()
        style.getSourceAs<GeoJsonSource>("dongho-route-src")?.setGeoJson(routeGeoJson)

        // Pins are taken from the geometry's first and last points, overwriting the place pins set
        // earlier.
        route.geometry.firstOrNull()?.let { s -> style.getSourceAs<GeoJsonSource>("dongho-origin-src")?.setGeoJson(pointFeatureJson(s)) }
        route.geometry.lastOrNull()?.let { e -> style.getSourceAs<GeoJsonSource>("dongho-dest-src")?.setGeoJson(pointFeatureJson(e)) }

        val poiFeatures = JSONArray()
        // Each POI becomes a Point feature whose icon property selects one of the images
        // registered in initRouteAndPoiLayers.
        RoadKnowledge.mergedPois(route).forEach { poi ->
            poiFeatures.put(JSONObject().apply {
                put("type", "Feature")
                put("properties", JSONObject().apply { put("icon", poiIconKey(poi.type)) })
                put("geometry", JSONObject().apply {
                    put("type", "Point")
                    put("coordinates", JSONArray().put(poi.point.lon).put(poi.point.lat))
                })
            })
        }
        style.getSourceAs<GeoJsonSource>("dongho-poi-src")?.setGeoJson(JSONObject().apply {
            put("type", "FeatureCollection")
            put("features", poiFeatures)
        }.toString())
    }

    /**
     * Empties route, destination and POI sources; the origin source is left alone so the origin
     * pin remains visible.
     */
    private fun clearRouteLayers() {
        val style = mainMap?.style ?: return
        style.getSourceAs<GeoJsonSource>("dongho-route-src")?.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}")
        style.getSourceAs<GeoJsonSource>("dongho-dest-src")?.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}")
        style.getSourceAs<GeoJsonSource>("dongho-poi-src")?.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}")
    }

    /**
     * STOP uses plain startService; other actions use startForegroundService, which on Android 8
     * and later obliges the service to enter the foreground promptly. Analytics logs the text
     * after the last dot, e.g. START_GPS.
     */
    private fun startNavService(action: String) {
        val intent = Intent(this, NavigationForegroundService::class.java).apply { this.action = action }
        if (action == NavigationForegroundService.ACTION_STOP) startService(intent) else {
            ContextCompat.startForegroundService(this, intent)
            AnalyticsTracker.track(this, "start_nav", mapOf("action" to action.substringAfterLast('.')))
        }
    }

    /**
     * Notification permission is requested only on API 33+, Bluetooth connect only on 31+. Missing
     * ones go through the launcher, whose callback fetches GPS; if none are missing GPS is fetched
     * directly.
     */
    private fun requestNeededPermissions() {
        val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (android.os.Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        if (android.os.Build.VERSION.SDK_INT >= 31) perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray()) else lifecycleScope.launch { fetchLiveGpsLocation(true) }
        lifecycleScope.launch { HuaweiWearSyncManager.requestDevicePermission(this@MainActivity) }
    }

    /**
     * Requires fine or coarse location. Uses the fused provider's cached last location, capped at
     * 1.2 s; a timeout or no cached fix leaves state unchanged, and an exact 0,0 fix is rejected.
     * Only this caller passes true as the third argument to updateVehiclePose.
     */
    internal suspend fun fetchLiveGpsLocation(moveCameraNow: Boolean) {
        val fineGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fineGps && !coarseGps) return
        
        val client = LocationServices.getFusedLocationProviderClient(this)
        // withTimeoutOrNull turns a slow lookup into null instead of blocking the caller.
        val loc = withTimeoutOrNull(1200L) { LiveGpsLocationLoader(client)() }
        if (loc != null && (loc.latitude != 0.0 || loc.longitude != 0.0)) {
            val pt = GeoPoint(loc.latitude, loc.longitude)
            NavigationStateHolder.updateVehiclePose(pt, loc.bearing, true)
            if (moveCameraNow) mainMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(pt.lat, pt.lon), 15.2))
        }
    }

    /**
     * Depth-first search returning the first TextureView in the view tree, or null.
     */
    private fun findTextureView(root: View): TextureView? {
        if (root is TextureView) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val found = findTextureView(root.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Clearing focus on both fields fires the origin focus listener, which can restore the GPS
     * placeholder label.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.root.windowToken, 0)
        binding.etOrigin.clearFocus()
        binding.etDestination.clearFocus()
    }

    /**
     * Used as a when expression over the enum with no else, so a new ManeuverType fails
     * compilation until it is mapped here.
     */
    internal fun maneuverSymbol(m: ManeuverType) = when (m) {
        ManeuverType.STRAIGHT -> "↑"
        ManeuverType.TURN_LEFT -> "↰"
        ManeuverType.TURN_RIGHT -> "↱"
        ManeuverType.SLIGHT_LEFT -> "↖"
        ManeuverType.SLIGHT_RIGHT -> "↗"
        ManeuverType.SHARP_LEFT -> "↙"
        ManeuverType.SHARP_RIGHT -> "↘"
        ManeuverType.UTURN -> "↩"
        ManeuverType.ROUNDABOUT -> "⟳"
        ManeuverType.ARRIVE -> "🏁"
    }

    // ==========================================
    // KIỂM TRA VÀ KÍCH HOẠT BẢN QUYỀN VIP
    // ==========================================
    private fun checkLicensePolicyAsync() {
        // The locally stored policy is checked first, so the dialog can appear before the network
        // answers; the remote flag is then fetched and the check repeated.
        if (LicenseManager.needsActivationPopup(this)) {
            showVipActivationDialog()
        }
        // Đồng bộ công tắc require_key từ máy chủ
        lifecycleScope.launch(Dispatchers.IO) {
            // Any network, HTTP or JSON failure is swallowed, leaving the stored require_key value
            // as it was.
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build()
                val req = Request.Builder()
                    .url("https://updates.example/downloads/version.json")
                    .header("Cache-Control", "no-cache")
                    .build()
                val resp = client.newCall(req).execute()
                resp.use { r ->
                    if (r.isSuccessful) {
                        // An empty body makes JSONObject throw, which ends up in the catch below.
                        val bodyStr = r.body?.string() ?: ""
                        val json = JSONObject(bodyStr)
                        // A missing key counts as false.
                        val reqKey = json.optBoolean("require_key", false)
                        LicenseManager.setRequireKeyEnabled(this@MainActivity, reqKey)
                        if (LicenseManager.needsActivationPopup(this@MainActivity)) {
                            // The dialog is built and shown on the main thread.
                            withContext(Dispatchers.Main) { ShowVipActivationDialog(this@MainActivity)() }
                        }
                    }
                }
            } catch (ignored: Throwable) { }
        }
    }

    /**
     * Buttons get null listeners in the builder and real ones in onShow, because builder listeners
     * always dismiss the dialog; this way a wrong key keeps it open. The dialog is not cancelable,
     * so only a successful activation closes it.
     */
    internal fun showVipActivationDialog() {
        val context = this@MainActivity
        val machineCode = LicenseManager.getDeviceId(context)
        
        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 28, 48, 12)
        }
        val tvCode = TextView(context).apply {
            text = "Mã máy của bạn: $machineCode"
            textSize = 15f
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        val etKey = EditText(context).apply {
            hint = "Nhập mã kích hoạt Navio VIP..."
            setSingleLine(true)
        }
        layout.addView(tvCode)
        layout.addView(etKey)

        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle("Kích hoạt Navio VIP")
            .setMessage("Vui lòng nhập mã kích hoạt để sử dụng ứng dụng.")
            .setView(layout)
            .setCancelable(false)
            .setPositiveButton("Kích hoạt", null)
            .setNeutralButton("Copy mã máy", null)
            
        val dialog = builder.create()
        dialog.setOnShowListener {
            // Copies the device id to the clipboard so it can be sent elsewhere; the dialog stays
            // open.
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                cm.setPrimaryClip(android.content.ClipData.newPlainText("Navio ID", machineCode))
                android.widget.Toast.makeText(this, "Đã copy: $machineCode", android.widget.Toast.LENGTH_SHORT).show()
            }
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val valKey = etKey.text?.toString() ?: ""
                // LicenseManager.activateKey decides validity; on failure the message is shown as
                // the field's error.
                if (LicenseManager.activateKey(context, valKey)) {
                    android.widget.Toast.makeText(context, "Kích hoạt Navio VIP thành công!", android.widget.Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else {
                    etKey.error = "Mã kích hoạt không hợp lệ cho máy này"
                }
            }
        }
        dialog.show()
    }

    /**
     * Disables the button while running and always re-enables it in finally. Fetches metadata,
     * decides whether it is newer, downloads the package into the cache dir, checks package name
     * and signer against the installed app, then hands it to the system installer through a
     * FileProvider URI.
     */
    private fun checkAndInstallUpdate() {
        AnalyticsTracker.track(this, "update_click")
        binding.btnUpdateApp.isEnabled = false
        binding.btnUpdateApp.text = "Đang kiểm..."

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                val req = Request.Builder()
                    .url("https://updates.example/downloads/version.json")
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .header("User-Agent", "NavioAndroid")
                    .build()
                // A non-2xx status aborts through error(), which lands in the catch and shows a
                // toast.
                val metaJson = client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    JSONObject(resp.body?.string() ?: "")
                }
                // Version label comes from version, else tag_name, else a fixed default.
                val remoteTag = metaJson.optString("version", metaJson.optString("tag_name", "v1.0.9"))
                val remoteCode = metaJson.optInt("version_code", 0)
                val installedInfo = packageManager.getPackageInfo(packageName, 0)
                val currentVer = installedInfo.versionName ?: "1.0.0"
                // longVersionCode exists from API 28; it is truncated to Int for comparison.
                val currentCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    installedInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    installedInfo.versionCode
                }
                // A positive version_code wins; otherwise the version strings are compared. E.g.
                // remote code 12 vs installed 11 → newer.
                val newer = if (remoteCode > 0) {
                    remoteCode > currentCode
                } else {
                    isRemoteVersionNewer(remoteTag, currentVer)
                }
                if (!newer) {
                    withContext(Dispatchers.Main) { ShowLatestVersionToast(this@MainActivity, currentVer)() }
                    // Returning from the launch block still runs finally, which restores the
                    // button.
                    return@launch
                }
                val url = metaJson.optString("android_url")
                // Without a package URL the update stops with an error toast.
                if (url.isBlank()) error("Chưa có gói cài đặt cho $remoteTag")
                withContext(Dispatchers.Main) { ShowDownloadingText(this@MainActivity, remoteTag)() }
                // Earlier downloaded update files are deleted before the new download.
                cacheDir.listFiles()?.filter { it.name.startsWith("watchmap-update") }?.forEach { it.delete() }
                val apkFile = java.io.File(cacheDir, "watchmap-update-$remoteTag.apk")
                val apkReq = Request.Builder().url(url).build()
                client.newCall(apkReq).execute().use { resp ->
                    if (!resp.isSuccessful) error("Tải lỗi ${resp.code}")
                    val body = resp.body ?: error("File rỗng")
                    // Streams the body straight into the file; both streams are closed by use even
                    // on failure.
                    body.byteStream().use { input ->
                        apkFile.outputStream().use { output -> input.copyTo(output) }
                    }
                }
                // A package whose name or signer does not match the installed app is deleted and
                // reported as invalid.
                if (!isApkSignedLikeInstalledApp(apkFile)) {
                    apkFile.delete()
                    error("Gói cài đặt không hợp lệ cho $remoteTag")
                }
                // getUriForFile throws unless a FileProvider with this authority is declared for
                // the app.
                val uri = androidx.core.content.FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", apkFile)
                // The read grant lets the installer open the content URI; NEW_TASK starts it as its
                // own task.
                withContext(Dispatchers.Main) { OpenApkInstaller(this@MainActivity, uri)() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { ShowUpdateError(this@MainActivity, e)() }
            } finally {
                withContext(Dispatchers.Main) { ResetUpdateButton(this@MainActivity)() }
            }
        }
    }

    /**
     * On API 28+ it accepts when any current signer of the installed app appears among the
     * archive's current signers or its signing-certificate history. Older versions require the
     * exact same signature set. A package name mismatch or unreadable archive returns false.
     */
    private fun isApkSignedLikeInstalledApp(apk: java.io.File): Boolean {
        val pm = packageManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val archive = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
            if (archive.packageName != packageName) return false
            val archiveInfo = archive.signingInfo ?: return false
            val archiveSigners = (archiveInfo.apkContentsSigners.orEmpty().toList() +
                archiveInfo.signingCertificateHistory.orEmpty()).toSet()
            val installedSigners = pm.getPackageInfo(packageName, flags).signingInfo?.apkContentsSigners.orEmpty()
            // An empty installed signer list always yields false.
            return installedSigners.isNotEmpty() && installedSigners.any { it in archiveSigners }
        }
        @Suppress("DEPRECATION")
        val flags = PackageManager.GET_SIGNATURES
        val archive = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
        if (archive.packageName != packageName) return false
        @Suppress("DEPRECATION")
        val archiveSigners = archive.signatures.orEmpty().toSet()
        @Suppress("DEPRECATION")
        val installedSigners = pm.getPackageInfo(packageName, flags).signatures.orEmpty().toSet()
        return installedSigners.isNotEmpty() && archiveSigners == installedSigners
    }

    /**
     * Extracts every run of digits and compares them numerically, padding the shorter list with
     * zeros. E.g. v1.2.10 vs 1.2.9 → [1,2,10] vs [1,2,9] → true; 1.2 vs 1.2.0 → equal → false.
     */
    private fun isRemoteVersionNewer(remoteTag: String, currentVer: String): Boolean {
        val rParts = Regex("\\d+").findAll(remoteTag).map(VersionPartValue).toList()
        val cParts = Regex("\\d+").findAll(currentVer).map(VersionPartValue).toList()
        for (i in 0 until maxOf(rParts.size, cParts.size)) {
            val rv = rParts.getOrElse(i) { 0 }
            val cv = cParts.getOrElse(i) { 0 }
            if (rv > cv) return true
            if (rv < cv) return false
        }
        return false
    }

    /**
     * Keys match the addImage names; hazard types without their own image fall back to the warning
     * icon.
     */
    private fun poiIconKey(h: HazardType): String = when (h) {
        HazardType.RED_LIGHT_CAMERA -> "poi-red-cam"
        HazardType.SPEED_CAMERA -> "poi-speed-cam"
        HazardType.TRAFFIC_LIGHT -> "poi-traffic-light"
        HazardType.WAZE_POLICE -> "poi-police"
        else -> "poi-warning"
    }

    /**
     * Draws at raw pixel size, not density-scaled: a 56 px white disc of radius 25 with a 4.5 px
     * coloured ring, and the drawable centred at 34×34 with an 11 px offset. A missing drawable
     * leaves just the ring.
     */
    private fun createMapPoiBitmap(drawableRes: Int, borderColor: Int): Bitmap {
        val size = 56
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = size / 2f
        val cy = size / 2f
        val radius = (size / 2f) - 3f

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = borderColor
            style = Paint.Style.STROKE
            strokeWidth = 4.5f
        }
        canvas.drawCircle(cx, cy, radius, bgPaint)
        canvas.drawCircle(cx, cy, radius, borderPaint)

        val icon = ContextCompat.getDrawable(this, drawableRes)
        if (icon != null) {
            val iSize = 34
            val left = ((size - iSize) / 2f).toInt()
            val top = ((size - iSize) / 2f).toInt()
            icon.setBounds(left, top, left + iSize, top + iSize)
            icon.draw(canvas)
        }
        return bitmap
    }

    /**
     * Exhaustive over HazardType, so a new enum value must be mapped here before it compiles.
     */
    internal fun hazardDrawable(h: HazardType) = when (h) {
        HazardType.RED_LIGHT_CAMERA -> R.drawable.ic_hazard_red_light_camera
        HazardType.SPEED_CAMERA -> R.drawable.ic_hazard_speed_camera
        HazardType.TRAFFIC_LIGHT -> R.drawable.ic_hazard_traffic_light
        HazardType.WAZE_POLICE -> R.drawable.ic_hazard_police
        HazardType.WAZE_HAZARD -> R.drawable.ic_hazard_warning
        HazardType.OVERSPEED -> R.drawable.ic_hazard_overspeed
        HazardType.OFF_ROUTE -> R.drawable.ic_hazard_reroute
        HazardType.NONE -> R.drawable.ic_hazard_warning
    }

    /**
     * NONE maps to an empty string; both camera types share one emoji.
     */
    private fun hazardEmoji(h: HazardType) = when (h) {
        HazardType.RED_LIGHT_CAMERA, HazardType.SPEED_CAMERA -> "📷"
        HazardType.TRAFFIC_LIGHT -> "🚦"
        HazardType.WAZE_POLICE -> "👮"
        HazardType.WAZE_HAZARD -> "⚠️"
        HazardType.OVERSPEED -> "🚨"
        HazardType.OFF_ROUTE -> "🔄"
        HazardType.NONE -> ""
    }

    /**
     * MapView lifecycle forwarding: started and resumed after super, paused, stopped and destroyed
     * before super.
     */
    override fun onStart() { super.onStart(); mainMapView.onStart() }
    /**
     * The chip is refreshed immediately from the cached watch name, then again after a connection
     * check that may show a toast.
     */
    override fun onResume() {
        super.onResume()
        mainMapView.onResume()
        updateStatusChipText(NavigationStateHolder.connectedWatchName.value)
        lifecycleScope.launch {
            WearSyncManager.refreshConnectedWatch(this@MainActivity, force = true)
            updateStatusChipText(NavigationStateHolder.connectedWatchName.value)
        }
    }
    override fun onPause() { mainMapView.onPause(); super.onPause() }
    override fun onStop() { mainMapView.onStop(); super.onStop() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); mainMapView.onSaveInstanceState(outState) }
    override fun onLowMemory() { super.onLowMemory(); mainMapView.onLowMemory() }
    /**
     * Clears the snapshot provider, as onCreate does, before destroying the map view.
     */
    override fun onDestroy() {
        NavigationStateHolder.setMapSnapshotProvider(null)
        mainMapView.onDestroy(); super.onDestroy()
    }
}
