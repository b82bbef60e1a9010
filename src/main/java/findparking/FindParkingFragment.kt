/*
 * Shows a Mapbox map of parking zones and points of interest, with bottom sheets for nearby zones
 * and for zone or POI details. State flows through FindParkingSharedViewModel: onCreate subscribes
 * the observers, settings bring the style URL, POI GeoJSON and flags, and each new zone result or
 * POI data refreshes the style through updateStyleZones. Map taps query rendered features and pass
 * hits to the click handlers, while a tapped cluster zooms the camera. A new camera center clears
 * the highlight and flies there; when the icon bounce ends, it highlights the feature under that
 * point.
 */
package findparking

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.ConstrainMode
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.GlyphsRasterizationMode
import com.mapbox.maps.GlyphsRasterizationOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.QueriedFeature
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.TileStoreUsageMode
import com.mapbox.maps.applyDefaultParams
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.toCameraOptions
import com.parkgenius.ParkGenius.R
import app.styleable.ViewIds
import app.ui.BaseController
import app.ui.dialog.showLocationDialog
import extensions.getCurrentLocation
import app.settings.AppSettings
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.toGeoJsonItem
import io.parking.core.data.zone.Zone
import io.parking.core.ui.scenes.pager.PagerActivity
import navigation.ScreenNavigator
import permissions.PermissionUtils
import geo.DistanceUtils
import mapview.CustomMapView

class FindParkingFragment : BaseController() {
    companion object {
        /**
         * Ids for the sources, layers and images in the map style. Each id must stay unique within
         * a style, since the style is built once per map.
         */
        private const val SOURCE_ZONES = "zones"
        private const val SOURCE_POIS = "staticPOIs"
        private const val SELECTED_ZONE_SOURCE = "selectedZoneSource"
        private const val ZONE_LAYER = "zoneLayerId"
        private const val POI_LAYER = "poiLayerId"
        private const val SELECTED_ZONE_LAYER = "selectedZoneLayer"
        private const val IMAGE_UNSELECTED_ZONE = "unselectedZone"
        private const val IMAGE_SELECTED_ZONE = "selectedZone"
        private const val IMAGE_CLUSTER = "cluster"

        /**
         * The zone and POI sources share these: points within 50 pixels cluster up to zoom 16, and
         * clustering stops beyond that zoom.
         */
        private const val CLUSTER_MAX_ZOOM = 16L
        private const val CLUSTER_RADIUS = 50L
        private const val MAPBOX_CAMERA_ANIMATION_DURATION: Long = 1000

        /**
         * Tag under which the nearby zones sheet is added to the child fragment manager.
         */
        private const val FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT =
            "FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT"
    }

    lateinit var mainNavigationEventHandler: ScreenNavigator

    /**
     * lateinit, so it must be set before onCreate runs, since onCreate reads it at once.
     */
    lateinit var findParkingViewModel: FindParkingSharedViewModel

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set by the first onStyleLoaded, and reset with the view that holds the map.
     */
    private var styleLoaded = false
    /**
     * Cleared once the user starts dragging the map, and set again when the style is first built
     * with finding parking enabled.
     */
    private var centerOnLocation = true
    private var screenName: String = "screen_view_find_parking"

    /**
     * One animator is shared by every layer's icon bounce, and each new animateSelectedIcon call
     * retargets it.
     */
    private val iconAnimator = ValueAnimator()
    private lateinit var poiClickHandler: FeatureClickHandler
    private lateinit var zoneClickHandler: ZoneFeatureClickHandler

    /**
     * Set when the sheet is created. The button and FAB fields below stay null until the sheet
     * reports its view loaded.
     */
    private var nearbyZonesSheet: NearbyZonesBottomSheetFragment? = null
    private var myLocationFab: FloatingActionButton? = null
    private var searchHereButton: Button? = null
    private var mapView: MapView? = null

    override val controllerKey: String
        get() = screenName

    /**
     * Held as fields so that each subscription in onCreate uses one fixed Observer instance.
     */
    private val zoneObserver = Observer<Zone?> { onZoneSelectionChanged(it) }
    private val featureObserver = Observer<Feature?> { onPoiSelectionChanged(it) }
    private val pointObserver = Observer<Point> { onMapCenterChanged(it) }
    /**
     * Per the subscriptions in onCreate, search-here visibility follows getLocationEnabled and the
     * location button follows getFindParkingEnabled.
     */
    private val showButtonObserver = Observer<Boolean> { onShowButtonChanged(it) }
    private val locationEnabledObserver = Observer<Boolean> { onLocationEnabledChanged(it) }
    private val zoneResourceObserver = Observer<Resource<List<Zone>>> { onZonesStatusChanged(it) }
    private val eventObserver =
        Observer<FindParkingSharedViewModel.ScreenState?> { onBottomSheetEvent(it) }
    private val settingsObserver =
        Observer<Resource<AppSettings>> { onSettingsResource(it) }

    /**
     * Registered at construction, because the Activity Result API requires registration before the
     * fragment is created.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        ::onPermissionResult
    )

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here, after findParkingViewModel has been set, since each handler keeps that
        // instance.
        zoneClickHandler = ZoneFeatureClickHandler(findParkingViewModel)
        poiClickHandler = FeatureClickHandler(findParkingViewModel)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)
        findParkingViewModel.getNearbyZonesResult().reObserve(this, zoneResourceObserver)
        findParkingViewModel.getSelectedZoneLive().reObserve(this, zoneObserver)
        findParkingViewModel.getSelectedFeatureLive().reObserve(this, featureObserver)
        findParkingViewModel.getCameraCenter().reObserve(this, pointObserver)
        findParkingViewModel.getScreenState().reObserve(this, eventObserver)
        findParkingViewModel.getLocationEnabled().reObserve(this, showButtonObserver)
        findParkingViewModel.getFindParkingEnabled().reObserve(this, locationEnabledObserver)
        findParkingViewModel.getSettingsLiveData().reObserve(this, settingsObserver)

        // With permission and GPS both reported ready, the last known location (possibly null) is
        // posted as the user location.
        if (isLocationReady()) {
            fusedLocationClient.lastLocation.addOnSuccessListener(::onLastLocation)
        }
    }

    private fun isLocationReady(): Boolean {
        // Without a context nothing is reported and false is returned.
        val context = context ?: return false
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both states are written before the enabled flag is read, so the return value reflects
        // the current permission and GPS state; a null flag counts as false.
        findParkingViewModel.setLocationComponentState(
            PermissionUtils.hasLocationPermission(context),
            FindParkingSharedViewModel.LocationComponent.PERMISSION
        )
        findParkingViewModel.setLocationComponentState(
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            FindParkingSharedViewModel.LocationComponent.SERVICES
        )
        return findParkingViewModel.getFindParkingEnabled().value ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.view_find_parking, container, false)

    override fun onResume() {
        super.onResume()
        // Refreshes the permission and GPS state on each resume; the return value is not needed
        // here.
        isLocationReady()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpToolbar(view)
        initMap(view)
    }

    /**
     * The menu is built again, as bindToolBar builds it.
     */
    private fun resetToolbar() {
        toolbar?.let { clearToolbarMenu(it) }
    }

    /**
     * Runs the base clearing first, then inflates this screen's menu, tints the active session
     * icon with the accent color and routes clicks to onMenuItemClick.
     */
    override fun clearToolbarMenu(toolbar: Toolbar) {
        super.clearToolbarMenu(toolbar)
        with(toolbar) {
            inflateMenu(R.menu.menu_find_parking)
            menu.findItem(R.id.action_active_session_screen).icon?.setTint(
                ContextCompat.getColor(
                    activity as Context,
                    R.color.colorAccent
                )
            )
            setOnMenuItemClickListener(::onMenuItemClick)
        }
    }

    private fun showNearbyZonesSheet() {
        // The field is set before the transaction so that onBottomSheetEvent can reach the sheet's
        // view once the sheet reports it loaded.
        val nearbyZonesSheet = NearbyZonesBottomSheetFragment().apply {
            this@FindParkingFragment.nearbyZonesSheet = this
        }
        childFragmentManager.apply {
            beginTransaction().apply {
                replace(
                    R.id.findParkingNearbyZonesFrameContainer,
                    nearbyZonesSheet,
                    FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT
                )
                commit()
            }
        }
        // This state comes back through eventObserver, which sets pending index 6 and marks the
        // map as not idle.
        findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
    }

    private fun onPoiSelectionChanged(feature: Feature?) {
        mapView?.getMapboxMap()?.run {
            // Clears the highlight only when the selection turns null while the view model still
            // reports a selected feature.
            if (null == feature && findParkingViewModel.getSelectedFeature() != null) {
                clearSelectedZone(this)
            }
        }
    }

    /**
     * The highlight is cleared only when the zone turns null and a previous zone exists.
     */
    private fun onZoneSelectionChanged(zone: Zone?) {
        mapView?.getMapboxMap()?.run {
            if (null == zone && findParkingViewModel.getPreviousZone() != null) {
                clearSelectedZone(this)
            }
        }
    }

    private fun onZonesStatusChanged(resource: Resource<List<Zone>>) {
        when (resource.status) {
            // Only success refreshes the map; loading and error states leave the current zones
            // shown.
            Status.SUCCESS -> updateStyleZones()
            else -> {
            }
        }
    }

    private fun onSettingsResource(resource: Resource<AppSettings>) {
        when (resource.status) {
            Status.SUCCESS -> {
                // The pair is passed as its first and second values to createLocation, and the
                // result is posted as the user location.
                resource.data?.parkingCityCenter?.run {
                    findParkingViewModel.getUserLocation().postValue(
                        findParkingViewModel.createLocation(first, second)
                    )
                }
                resource.data?.mapboxStyleUrl?.let { styleUrl ->
                    mapView?.getMapboxMap()?.run {
                        // Loading a style URL replaces the style. The callback then restores the
                        // saved camera, or moves to the user when no camera is saved.
                        loadStyleUri(
                            styleUrl
                        ) {
                            restoreCamera(this, it)
                        }
                    }
                }
                // Each settings load with finding parking enabled adds a fresh nearby zones sheet,
                // which replaces any sheet already in the container.
                resource.data?.let {
                    if (it.isFindParkingEnabled) {
                        showNearbyZonesSheet()
                    }
                }
                resource.data?.let {
                    findParkingViewModel.setLocationEnabled(it.isLocationEnabled)
                }
                resource.data?.displayDisclaimer?.run {
                    findParkingViewModel.setSearchRadius(radius)
                }
                resource.data?.isSearchByAddressEnabled?.let {
                    findParkingViewModel.setNavigating(it)
                }
                resource.data?.locationPhrase?.let {
                    findParkingViewModel.setCachedFilter(it)
                }
                resource.data?.mapboxPoiJson?.run {
                    // The current source, if any, gets the new data, and a new clustered source
                    // replaces it in the view model. updateStyleZones then adds the POI source to
                    // the style if the style lacks one.
                    findParkingViewModel.getGeoJsonSource()?.data(this)
                    findParkingViewModel.setGeoJsonSource(
                        GeoJsonSource.Builder(SOURCE_POIS)
                            .data(this)
                            .cluster(true)
                            .clusterMaxZoom(CLUSTER_MAX_ZOOM)
                            .clusterRadius(CLUSTER_RADIUS)
                            .lineMetrics(true)
                            .build()
                    )
                    updateStyleZones()
                }
                resource.data?.mapLegendPois?.let(findParkingViewModel::setPoiList)
            }
            else -> {

            }
        }
    }

    private fun restoreCamera(it: MapboxMap, style: Style) {
        findParkingViewModel.getCameraState()?.run {
            it.setCamera(toCameraOptions())
        } ?: findParkingViewModel.moveCameraToUser(it)
    }

    private fun onBottomSheetEvent(event: FindParkingSharedViewModel.ScreenState?) {
        when (event) {
            FindParkingSharedViewModel.ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED -> {
                // The sheet's button and FAB are picked up here, and the FAB's icon and click
                // handler are set from the current enabled flag.
                nearbyZonesSheet?.view?.apply {
                    searchHereButton = findViewById(R.id.searchHereButton)
                    myLocationFab = findViewById(R.id.myLocationFAB)
                    myLocationFab?.run {
                        updateLocationButton(
                            this,
                            findParkingViewModel.getFindParkingEnabled().value ?: false
                        )
                    }
                }
            }
            FindParkingSharedViewModel.ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET -> {
                // Both detail sheets reset the toolbar menu, clear the zone-selected flag and, if
                // the view exists, show their sheet in the bottom sheet container.
                resetToolbar()
                findParkingViewModel.setZoneSelected(false)
                view?.findViewById<FrameLayout>(ViewIds.bottomSheetContainer)?.let {
                    mainNavigationEventHandler.showPoiDetailSheet(
                        childFragmentManager,
                        it
                    )
                }
            }
            FindParkingSharedViewModel.ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET -> {
                resetToolbar()
                findParkingViewModel.setZoneSelected(false)
                view?.findViewById<FrameLayout>(ViewIds.bottomSheetContainer)?.let {
                    mainNavigationEventHandler.showZoneDetailSheet(
                        childFragmentManager,
                        it
                    )
                }
            }
            FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET -> {
                findParkingViewModel.setPendingIndex(6)
                findParkingViewModel.setMapIdle(false)
            }

            else -> {

            }
        }
    }

    private fun onMapCenterChanged(it: Point) {
        // Each new center from the view model clears the highlight and flies there, as set out in
        // moveCameraTo.
        mapView?.getMapboxMap()?.run {
            moveCameraTo(this, it)
        }
    }

    private fun onShowButtonChanged(it: Boolean) {
        setSearchHereVisible(it)
    }

    private fun onLocationEnabledChanged(it: Boolean) {
        myLocationFab?.run {
            updateLocationButton(
                this,
                it
            )
        }
    }

    /**
     * The active session icon switches the pager to the active session page; any other item goes
     * to the default handling.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_active_session_screen -> {
            analytics.track("find_parking_parking_session_icon")
            (activity as PagerActivity)
                .selectPage(PagerActivity.PagerScreen.ACTIVE_SESSION)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun onLastLocation(it: Location?) {
        // postValue hands the value to the main thread, so it also works from the location task's
        // callback.
        findParkingViewModel.getUserLocation().postValue(it)
    }

    private fun onPermissionResult(it: Map<String, Boolean>) {
        // Either fine or coarse location being granted counts as permission; a missing key counts
        // as denied.
        if (it[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            it[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) {
            findParkingViewModel.setLocationComponentState(
                true,
                FindParkingSharedViewModel.LocationComponent.PERMISSION
            )
        } else {
            findParkingViewModel.setLocationComponentState(
                false,
                FindParkingSharedViewModel.LocationComponent.PERMISSION
            )
        }
    }

    private fun updateStyleZones() {
        mapView?.getMapboxMap()?.run {
            // getStyle with a callback waits for the style to load. The zone list falls back to
            // empty when the result has no data yet.
            getStyle {
                onStyleLoaded(
                    findParkingViewModel.getNearbyZonesResult().value?.data ?: emptyList(),
                    it
                )
            }
        }
    }

    /**
     * The first call builds every image, source and layer. Later calls replace data and add only a
     * POI source the style lacks, because adding a source or layer whose id already exists fails.
     */
    private fun onStyleLoaded(it: List<Zone>, style: Style) {
        if (styleLoaded) {
            updateZoneSource(it, style)
            refreshPoiSource(style)
        } else {
            styleLoaded = true
            setUpStyle(it, style)
            // Centering is turned back on during the first build only while finding parking is
            // enabled; the FAB update then requests location.
            if (findParkingViewModel.getFindParkingEnabled().value == true) {
                centerOnLocation = true
                myLocationFab?.run {
                    updateLocationButton(this, true)
                }
            }
        }
    }

    private fun setUpStyle(zones: List<Zone>, style: Style) {
        // Images come first, and each source is added before its layers. The POI source may still
        // be missing here, and refreshPoiSource adds it on a later call. Layers added later draw
        // on top, so clusters sit above the zones and the selected zone.
        addMapImages(style)
        addPoiSource(style)
        updateZoneSource(zones, style)
        addPoiLayer(style)
        addZoneLayer(style)
        addSelectedZoneSource(style)
        addSelectedZoneLayer(style)
        addClusterLayers(style)
        addZoneClusterLayers(style)
    }

    private fun latitudeSpanForCamera(mapboxMap: MapboxMap): Double {
        // Half the search radius (0 when unset) is taken as a fraction of the map height and
        // scaled to the visible latitude span. For example, a radius of 1000 gives 500; with a
        // 2000 pixel tall map showing 0.02 degrees of latitude, the result is 500 / 2000 × 0.02 =
        // 0.005 degrees.
        val radiusOfMapInMeters = (findParkingViewModel.getSearchRadius().value ?: 0).toDouble() / 2
        val cameraOptions = mapboxMap.cameraState.toCameraOptions()
        val latitudeSpan: CoordinateBounds = mapboxMap.coordinateBoundsForCamera(cameraOptions)
        return radiusOfMapInMeters / mapboxMap.getSize().height * latitudeSpan.latitudeSpan()
    }

    private fun setUpToolbar(view: View) {
        // The label falls back to empty when there is no context.
        bindToolBar(
            toolbar = view.findViewById<AppBarLayout>(ViewIds.appBarLayout)
                .findViewById(ViewIds.toolbar),
            label = context?.resources?.getString(R.string.find_parking) ?: ""
        )
    }

    private fun onFeatureQueryResult(
        map: MapboxMap,
        screenCoordinate: ScreenCoordinate,
        point: Point,
        it: Expected<String?, MutableList<QueriedFeature>>
    ) {
        // A hit on the zone, selected zone or POI layers goes to both click handlers. If that
        // query found no feature, all rendered features at the tap are queried again to look for a
        // cluster.
        it.value?.firstOrNull()?.run {
            zoneClickHandler.onFeatureQueried(this)
            poiClickHandler.onFeatureQueried(this)
        } ?: map.queryRenderedFeatures(
            RenderedQueryGeometry(screenCoordinate),
            RenderedQueryOptions(null, null)
        ) {
            onClusterQueryResult(point, map, it)
        }
    }

    private fun initMap(view: View) {
        val context = context ?: return
        // HEIGHT_ONLY constrains the map in the vertical direction only, and ideographic glyphs
        // are rasterized on the device with the sans-serif family instead of being fetched.
        val mapOptions = MapOptions.Builder().applyDefaultParams(context)
            .constrainMode(ConstrainMode.HEIGHT_ONLY)
            .glyphsRasterizationOptions(
                GlyphsRasterizationOptions
                    .Builder()
                    .rasterizationMode(GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY)
                    .fontFamily("sans-serif")
                    .build()
            )
            .build()
        val plugins = listOf(
            Plugin.Mapbox("MAPBOX_CAMERA_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_GESTURES_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_COMPASS_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_ANNOTATION_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_LIFECYCLE_PLUGIN_ID")
        )
        // The tile store is disabled, so no offline tile storage is used.
        val resourceOptions: ResourceOptions = ResourceOptions.Builder()
            .applyDefaultParams(context)
            .accessToken(getString(R.string.mapbox_access_token))
            .tileStoreUsageMode(TileStoreUsageMode.DISABLED)
            .build()
        // This starting camera is shown until settings arrive and restoreCamera or the user's
        // location moves it.
        val cameraOptions: CameraOptions = CameraOptions.Builder()
            .center(Point.fromLngLat(-80.8431, 35.2271))
            .zoom(12.0)
            .bearing(34.33)
            .build()
        val mapInitOption: MapInitOptions =
            MapInitOptions(
                context,
                resourceOptions,
                mapOptions,
                plugins,
                cameraOptions,
                true
            )
        // The map view is created in code and added into the layout's map container.
        mapView = CustomMapView(context, mapInitOption).apply {
            view.findViewById<LinearLayout>(ViewIds.mapContainer).addView(this)
        }

        mapView?.getMapboxMap()?.run {
            // Location is requested at once only when finding parking is already enabled;
            // otherwise the FAB update requests it when the flag arrives.
            if (findParkingViewModel.getFindParkingEnabled().value == true) {
                requestLocation(mapView!!)
            }
            mapView?.gestures?.pitchEnabled = false
            mapView?.compass?.fadeWhenFacingNorth = false
            addMapListeners(this)
        }
    }

    private fun clearSelectedZone(it: MapboxMap) {
        // Resets the highlighted zone source
        it.getStyle()?.getSourceAs<GeoJsonSource>(SELECTED_ZONE_SOURCE)?.data(
            "null"
        )
    }

    private fun onClusterQueryResult(
        point: Point,
        map: MapboxMap,
        it: Expected<String?, MutableList<QueriedFeature>>
    ) {
        // Nothing happens unless the all-layer query returned a feature. The view model then
        // supplies the target camera and the duration for flyTo.
        it.value?.firstOrNull() ?: return
        val (options, duration) = findParkingViewModel.computeCameraForPoint(
            point,
            map.cameraState
        )
        map.flyTo(
            CameraOptions.Builder()
                .center(options.center)
                .zoom(options.zoom)
                .bearing(options.bearing)
                .pitch(options.pitch)
                .build(),
            MapAnimationOptions.Builder()
                .duration(duration)
                .build()
        )
    }

    private fun selectFeatureAt(map: MapboxMap, point: Point) {
        // Only the zone and POI layers are searched. The first hit is copied into the selected
        // zone source, which the selected zone layer draws.
        map.queryRenderedFeatures(
            RenderedQueryGeometry(map.pixelForCoordinate(point)),
            RenderedQueryOptions(listOf(ZONE_LAYER, POI_LAYER), null)
        ) {
            onSelectedFeatureQuery(map, it)
        }
    }

    private fun onSelectedFeatureQuery(
        map: MapboxMap,
        it: Expected<String?, MutableList<QueriedFeature>>
    ) {
        it.value?.firstOrNull()?.run {
            map.getStyle()?.getSourceAs<GeoJsonSource>(SELECTED_ZONE_SOURCE)
                ?.feature(
                    feature
                )
        }
    }

    private fun addMapListeners(it: MapboxMap) {
        it.addOnMapIdleListener { eventData -> onMapIdle(it, eventData) }
        it.addOnMoveListener(object : OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
                // Once the user drags, the camera no longer follows the location, and the FAB
                // shows the unfocused icon.
                centerOnLocation = false
                findParkingViewModel.setMapMoved(true)
                myLocationFab?.apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            activity as Context,
                            R.drawable.ic_location_unfocused
                        )
                    )
                }
            }

            override fun onMove(detector: MoveGestureDetector): Boolean {
                // Returning false leaves the map's own panning in place.
                return false
            }

            override fun onMoveEnd(detector: MoveGestureDetector) {
                // After each drag, the enabled state is checked again through a handler bound to
                // this fragment and map.
                findParkingViewModel.checkFindParkingEnabled(
                    PermissionGrantedLocationHandler(
                        this@FindParkingFragment,
                        it
                    )
                )
            }
        })
        it.addOnMapClickListener { point: Point -> onMapClick(it, point) }
    }

    private fun onMapIdle(it: MapboxMap, eventData: MapIdleEventData) {
        // Stored so that restoreCamera can bring back the same view after a style reload.
        findParkingViewModel.setCameraState(it.cameraState)
        val zoomOut = it.coordinateBoundsForCamera(it.cameraState.toCameraOptions())
        // The diagonal of the visible bounds from DistanceUtils is multiplied by 1000 and then
        // halved into the zoom level; a diagonal of 3.2 gives 3200 and posts 1600.
        val zoomDistance = with(zoomOut) {
            DistanceUtils.distanceBetween(this.northeast, this.southwest) * 1000
        }
        findParkingViewModel.getZoomLevel().postValue((zoomDistance / 2).toInt())
    }

    private fun onMapClick(it: MapboxMap, point: Point): Boolean {
        val screenCoordinate = it.pixelForCoordinate(point)

        // The query runs asynchronously, and the click is reported as handled right away by
        // returning true.
        it.queryRenderedFeatures(
            RenderedQueryGeometry(
                screenCoordinate
            ), RenderedQueryOptions(
                listOf<String>(ZONE_LAYER, SELECTED_ZONE_LAYER, POI_LAYER),
                null
            ),

            { expectedFeaturePoint ->
                onFeatureQueryResult(
                    it,
                    screenCoordinate,
                    point,
                    expectedFeaturePoint
                )
            }

        )
        return true
    }

    private fun addClusterLayers(it: Style) {
        val context = context ?: return
        // Following the rule below, index 0 takes counts from 150 up, index 1 from 20 up to 150,
        // and index 2 from 0 up to 20.
        val steps = listOf(150L, 20L, 0L)
        // Builds three layers per source, one per step. The index in each id keeps the ids unique
        // within the style; each step takes the clusters from its count up to the step before.
        steps.forEachIndexed { index, step ->
            symbolLayer("cluster-zone-$index", SOURCE_ZONES, ClusterLayerStyle(context)).apply {
                filter(
                    all(ZoneRangeFilter(step, steps, index))
                )
                it.addLayer(this)
            }
            symbolLayer("cluster-poi-$index", SOURCE_POIS, PoiClusterStyle(context)).apply {
                filter(
                    all(ZoneRangeFilter(step, steps, index))
                )
                it.addLayer(this)
            }
        }
    }

    /**
     * Adds one more layer per source after the step layers, so it draws above them.
     */
    private fun addZoneClusterLayers(it: Style) {
        symbolLayer(
            "zoneClusterSize",
            SOURCE_ZONES,
            ZoneClusterSizeStyle
        ).apply { it.addLayer(this) }
        symbolLayer(
            "poiClusterSize",
            SOURCE_POIS,
            PoiClusterSizeStyle
        ).apply { it.addLayer(this) }
    }

    /**
     * Each image is registered with the sdf flag set so that layers can tint it; a drawable that
     * fails to load is skipped.
     */
    private fun addMapImages(it: Style) {
        //get the drawable
        val unselectedZone =
            ContextCompat.getDrawable(activity as Context, R.drawable.ic_zone_location_sdf)
        //convert to bitmap
        unselectedZone?.toBitmap()?.let { bitmap ->
            it.addImage(IMAGE_UNSELECTED_ZONE, bitmap, true)
        }

        val selectedZone =
            ContextCompat.getDrawable(activity as Context, R.drawable.ic_zone_selected_sdf)
        selectedZone?.toBitmap()?.let { bitmap ->
            it.addImage(IMAGE_SELECTED_ZONE, bitmap, true)
        }

        val cluster = ContextCompat.getDrawable(activity as Context, R.drawable.ic_zone_cluster_sdf)
        cluster?.toBitmap()?.let { bitmap ->
            it.addImage(IMAGE_CLUSTER, bitmap, true)
        }
    }

    private fun addPoiLayer(it: Style) {
        // Adding the layer starts the icon bounce with no point, so nothing gets selected when it
        // ends.
        symbolLayer(POI_LAYER, SOURCE_POIS, PoiLayerStyle).apply {
            it.addLayer(this)
            animateSelectedIcon(this)
        }
    }

    private fun animateSelectedIcon(
        layer: SymbolLayer,
        point: Point? = null,
        map: MapboxMap? = null
    ) {
        val iconInitSize = 0.01f
        val iconMaxSize = 0.12f
        iconAnimator.setObjectValues(iconInitSize, iconMaxSize)
        iconAnimator.duration = 1000
        iconAnimator.interpolator = BounceInterpolator()
        // This update listener stays until the animation ends. removeAllListeners below clears
        // only the start and end listeners, so the previous call's end handler is dropped.
        iconAnimator.addUpdateListener { updateIconSize(layer, it) }
        iconAnimator.start()

        // Only the latest point is selected when the shared animator ends.
        iconAnimator.removeAllListeners()
        iconAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                // Dropping the update listeners stops size updates for every layer animated so
                // far.
                iconAnimator.removeAllUpdateListeners()
                if (null != map && null != point) {
                    selectFeatureAt(map, point)
                }
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
    }

    private fun updateIconSize(layer: SymbolLayer, it: ValueAnimator) {
        try {
            // Any failure while setting the size is dropped, so the animation keeps running.
            layer.iconSize((it.animatedValue as Float).toDouble())
        } catch (e: Exception) {
            // ignored
        }
    }

    private fun addPoiSource(it: Style) {
        // Returns early when the view model has no POI source yet, or when the style already has a
        // source with this id.
        findParkingViewModel.getGeoJsonSource() ?: return
        it.getSource(SOURCE_POIS)?.let { return }
        findParkingViewModel.getGeoJsonSource()?.let { source -> it.addSource(source) }
    }

    private fun updateZoneSource(
        zones: List<Zone>,
        map: Style
    ) {
        val context = context ?: return
        // The zones become one feature collection colored with the accent color. A style without
        // the source gets a new clustered one; otherwise the existing source takes the data, and
        // the null result skips addSource.
        val geoJsonSource = map.getSource(SOURCE_ZONES) as GeoJsonSource?
        val featureCollection = FeatureCollection.fromFeatures(
            zones.map {
                Feature.fromJson(it.toGeoJsonItem(ContextCompat.getColor(context, R.color.accent)))
            }
        )
        if (null == geoJsonSource) {
            GeoJsonSource.Builder(SOURCE_ZONES).featureCollection(
                featureCollection
            ).cluster(true)
                .clusterMaxZoom(CLUSTER_MAX_ZOOM)
                .clusterRadius(CLUSTER_RADIUS)
                .lineMetrics(true)

                .build()
        } else {
            geoJsonSource.featureCollection(featureCollection)
            null
        }?.apply { map.addSource(this) }
    }

    private fun addZoneLayer(it: Style) {
        val context = context ?: return
        // Same bounce as the POI layer, again with no point to select.
        symbolLayer(ZONE_LAYER, SOURCE_ZONES, UnselectedZoneStyle(context)).run {
            it.addLayer(this)
            animateSelectedIcon(this)
        }
    }

    private fun addSelectedZoneSource(it: Style) {
        // Starts empty; selectFeatureAt fills it and clearSelectedZone resets it.
        GeoJsonSource.Builder(SELECTED_ZONE_SOURCE).build().apply {
            it.addSource(this)
        }
    }

    private fun flyToPoint(point: Point, map: MapboxMap) {
        // The target latitude is lowered by latitudeSpanForCamera, which places the point north of
        // the screen center; with the numbers traced there, the shift is 0.005 degrees.
        map.flyTo(
            Point.fromLngLat(
                point.longitude(),
                point.latitude() - latitudeSpanForCamera(map)
            ).run {
                CameraOptions.Builder()
                    .center(this)
                    .build()
            },
            MapAnimationOptions.Builder().duration(MAPBOX_CAMERA_ANIMATION_DURATION).build(),
        )
        // When the bounce on the selected zone layer ends, the feature at this point is
        // highlighted.
        map.getStyle()?.getLayerAs<SymbolLayer>(SELECTED_ZONE_LAYER)?.run {
            animateSelectedIcon(this, point, map)
        }
    }

    private fun addSelectedZoneLayer(it: Style) {
        // Added after the selected zone source in setUpStyle, and drawn above the zone and POI
        // layers.
        val context = context ?: return
        it.addLayer(
            symbolLayer(SELECTED_ZONE_LAYER, SELECTED_ZONE_SOURCE, SelectedZoneLayerStyle(context))
        )
    }

    @SuppressLint("MissingPermission")
    private fun requestLocation(view: MapView) {
        val context = context ?: return
        when {
            // Comparing with false lets a null value fall through, so an unknown permission or
            // services state goes straight to locating.
            findParkingViewModel.getPermissionGranted().value == false -> {
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
            findParkingViewModel.getServicesEnabled().value == false -> {
                showLocationDialog(context)
            }
            else -> {
                // The location puck is set up once; later calls only fetch a fresh location.
                if (!view.location.enabled) {
                    val locationPuck = ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_current_location
                    ).run {
                        LocationPuck2D(
                            bearingImage = this
                        )
                    }
                    view.location.apply {
                        enabled = true
                        this.locationPuck = locationPuck
                    }
                }
                // Asks for a fresh high accuracy fix rather than the cached last location;
                // flyToLocation ignores a null result.
                val currentLocationTask: Task<Location> =
                    fusedLocationClient.getCurrentLocation(
                        LocationRequest.PRIORITY_HIGH_ACCURACY,
                        CancellationTokenSource().token
                    )
                currentLocationTask
                    .addOnSuccessListener { location -> flyToLocation(view, location) }
            }
        }
    }

    private fun flyToLocation(view: MapView, location: Location?) {
        location ?: return
        val point: Point = Point.fromLngLat(
            location.longitude,
            location.latitude
        )
        view.getMapboxMap().flyTo(
            CameraOptions.Builder()
                .center(point)
                .build(),
            MapAnimationOptions.Builder()
                .duration(MAPBOX_CAMERA_ANIMATION_DURATION)
                .build()
        )
    }

    private fun setSearchHereVisible(visible: Boolean) {
        searchHereButton?.apply {
            visibility = if (visible) View.VISIBLE
            else View.GONE
        }
    }

    private fun updateLocationButton(button: FloatingActionButton, isEnabled: Boolean) {
        // A disabled state shows the error icon. An enabled state shows the location icon and
        // requests location, which may prompt for permission or show the services dialog. The
        // click listener is set either way.
        if (!isEnabled) {
            myLocationFab?.apply {
                setImageDrawable(
                    ContextCompat.getDrawable(
                        activity as Context,
                        R.drawable.ic_location_error
                    )
                )
            }
        } else if (centerOnLocation || isEnabled) {
            myLocationFab?.apply {
                setImageDrawable(
                    ContextCompat.getDrawable(
                        activity as Context,
                        R.drawable.ic_location
                    )
                )
            }
            mapView?.let { requestLocation(it) }
        }
        button.setOnClickListener(::onLocationButtonClick)
    }

    private fun onLocationButtonClick(it: View) {
        mapView?.let { requestLocation(it) }
    }

    // A POI source that came with the settings after the style is added now.
    private fun refreshPoiSource(style: Style) {
        (style.getSource(SOURCE_POIS) as GeoJsonSource?) ?: addPoiSource(style)
    }

    private fun moveCameraTo(map: MapboxMap, point: Point) {
        // The old highlight is removed before the flight, and flyToPoint highlights again when the
        // bounce ends.
        clearSelectedZone(map)
        flyToPoint(point, map)
    }

    /**
     * Cleared with the view in onDestroyView, so no views of a destroyed layout stay referenced.
     */
    internal val viewsById = mutableMapOf<Int, View>()

    fun clearViewCache() {
        viewsById.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
        // A new view gets a new map, whose style is set up again.
        styleLoaded = false
        // The map and sheet views are dropped, so later observer callbacks skip their map and
        // button updates.
        mapView = null
        myLocationFab = null
        searchHereButton = null
    }

}
