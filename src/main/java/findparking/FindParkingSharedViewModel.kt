/*
 * Holds the state shared by the find-parking screens: the map camera, location flags, bottom-sheet
 * states and the list of zones found near a point or by number. At construction it fetches app
 * settings on the io context. Back on the main context it then seeds the user location with the
 * settings' city centre, builds the first search query and only then attaches the two zone
 * searches to nearbyZonesResult. Setting searchQuery or searchNumber re-runs the matching
 * repository call through switchMap, and either result replaces nearbyZonesResult, but only nearby
 * results are kept in nearbyZones for local filtering. Several LiveData setters write only when
 * the value changes, so observers get no repeated events.
 */
package findparking

import android.location.Location
import com.google.android.material.bottomsheet.BottomSheetBehavior
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.AppConfig
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import app.ui.dialog.CurrencyFormatter
import app.ui.dialog.LocaleHelper
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import app.map.MapLegendPoi
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import app.coroutines.CoroutineContextProvider
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Every fetchSettingsAsync call here runs on the io context, and its result is used only after
 * switching back to the main context.
 */
class FindParkingSharedViewModel(
    private val zoneRepository: ZoneRepository,
    private val preferences: AppConfig,
    private val settingsRepo: AppSettingsRepository,
    private val coroutineContextProvider: CoroutineContextProvider,
) : ViewModel() {

    /**
     * Fallbacks used by buildCameraOptions while no camera state has been recorded.
     */
    companion object {
        private const val DEFAULT_PITCH = 10.0
        private const val DEFAULT_BEARING = 0.0
    }

    /**
     * Which bottom sheet the screens should show; setScreenState publishes only a change to a
     * different state.
     */
    enum class ScreenState {
        NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED,
        SHOW_NEARBY_ZONES_BOTTOM_SHEET,
        SHOW_ZONE_DETAILS_BOTTOM_SHEET,
        SHOW_POI_DETAILS_BOTTOM_SHEET
    }

    /**
     * Selects which flag setLocationComponentState updates; both flags must be true for
     * findParkingEnabled.
     */
    enum class LocationComponent {
        PERMISSION,
        SERVICES
    }

    /**
     * searchLocation is where zones are looked up and userLocation is where the user is. A query
     * built from a point uses the same location for both, while one built from a location takes
     * its search centre from the camera when a camera state exists.
     */
    data class SearchQuery(
        val searchLocation: Location,
        val userLocation: Location,
        val searchRadius: Int?
    )

    private val searchQuery = MutableLiveData<SearchQuery>()
    private val userLocation = MutableLiveData<Location>()
    private val searchRadius = MutableLiveData<Int>()
    /**
     * Published zone list, fed by both the nearby search and the number search once
     * observeSearchSources has run, and also overwritten by filterNearbyZones.
     */
    private val nearbyZonesResult = MediatorLiveData<Resource<List<Zone>>>()
    /**
     * Last unfiltered nearby result, used as the base by filterNearbyZones; number-search results
     * never replace it.
     */
    private var nearbyZones: Resource<List<Zone>>? = null
    private val listMode = MutableLiveData(NearbyZonesFragment.SearchMode.FILTER)
    private val cameraCenter = MutableLiveData<Point>()
    private val selectedZone = MutableLiveData<Zone>()
    private val selectedFeature = MutableLiveData<Feature>()
    /**
     * Value held by selectedZone before its last change, read back through getPreviousZone.
     */
    private var previousZone: Zone? = null
    private var previousFeature: Feature? = null
    private val searchNumber = MutableLiveData<String>()
    private val screenState = MutableLiveData<ScreenState>()
    private val locationEnabled = MutableLiveData<Boolean>()
    private val mapIdle = MutableLiveData<Boolean>()
    private val zoomLevel = MutableLiveData<Int>()
    private val listPosition = MutableLiveData<Int>()
    private val mapState = MutableLiveData<Int>()
    private val featureState = MutableLiveData<Int>()
    private val permissionGranted = MutableLiveData<Boolean>()
    private val servicesEnabled = MutableLiveData<Boolean>()
    private val findParkingEnabled = MutableLiveData<Boolean>()
    /**
     * Last camera state reported by the map; once set, its pitch and bearing are reused and its
     * centre becomes the search centre.
     */
    private var cameraState: CameraState? = null
    private var pendingIndex = -1
    private var searchRadiusIndex = -1
    private var geoJsonSource: GeoJsonSource? = null
    private var poiList = listOf<MapLegendPoi>()
    private var navigating = false
    private var zoneSelected = false
    private var mapMoved = false
    private var cachedFilter: String? = null

    init {
        // setValue on searchQuery and addSource must run on the main thread, hence the switch back
        // to the main context after the io fetch.
        viewModelScope.launch(coroutineContextProvider.io) {
            val appSettings = settingsRepo.fetchSettingsAsync(true)
            val parkingCityCenter = appSettings.parkingCityCenter
            viewModelScope.launch(coroutineContextProvider.main) {
                val location = createLocation(parkingCityCenter.first, parkingCityCenter.second)
                // postValue delivers the new user location later, on the main looper, while the
                // search query below is set at once.
                userLocation.postValue(location)
                updateSearchFromLocation(location)
                // Sources are attached after the first query is set; switchMap picks up that
                // current value once nearbyZonesResult has an active observer.
                observeSearchSources()
            }
        }
    }

    fun getUserLocation() = userLocation

    fun getSearchRadius() = searchRadius

    fun getSearchRadiusIndex() = searchRadiusIndex

    fun getSelectedFeatureLive() = selectedFeature

    fun getSelectedFeature() = previousFeature

    fun getSelectedZoneLive() = selectedZone

    fun getPreviousZone() = previousZone

    fun getSettingsLiveData(): LiveData<Resource<AppSettings>> =
        settingsRepo.loadSettings(true)

    fun getScreenState() = screenState

    fun isNavigating() = navigating

    fun getSettingsRepository() = settingsRepo

    fun isZoneSelected() = zoneSelected

    fun getLocationEnabled() = locationEnabled

    fun getGeoJsonSource() = geoJsonSource

    fun getZoneAvailability(id: Long) = zoneRepository.getZoneAvailability(id)

    fun getZoneById(id: Long) = zoneRepository.getZoneById(id)

    fun isMapMoved() = mapMoved

    fun getListPosition() = listPosition

    private fun selectedZoneId() = selectedZone.value?.id ?: -1L

    fun getListMode() = listMode

    fun setCachedFilter(filter: String?) {
        cachedFilter = filter
    }

    /**
     * A non-empty cached filter wins over the location label from preferences; a null or empty one
     * falls back to that label.
     */
    fun resolveFilterLabel(context: android.content.Context): String {
        var label = preferences.getLocationLabel(context)
        val cached = cachedFilter
        if (!cached.isNullOrEmpty()) label = cached
        return label
    }

    fun moveCameraToUser(mapboxMap: MapboxMap) {
        // Nothing happens until a user location exists; the camera moves later, when requestZoom's
        // settings fetch returns on the main context.
        userLocation.value?.let { location ->
            val point = Point.fromLngLat(location.longitude, location.latitude)
            requestZoom(point.latitude()) { zoom ->
                mapboxMap.setCamera(buildCameraOptions(point, zoom))
            }
        }
    }

    fun getFindParkingEnabled() = findParkingEnabled

    fun getServicesEnabled() = servicesEnabled

    fun getCameraCenter() = cameraCenter

    fun getPoiList() = poiList

    fun getNearbyZonesResult() = nearbyZonesResult

    fun getMapState() = mapState

    fun getFeatureState() = featureState

    fun setMapState(state: Int) {
        if (mapState.value == null || state != mapState.value) mapState.value = state
    }

    fun getMapIdle() = mapIdle

    fun setFeatureState(state: Int?) {
        if (state != featureState.value) featureState.value = state
    }

    fun getZoomLevel() = zoomLevel

    fun setNavigating(value: Boolean) {
        navigating = value
    }

    fun setZoneSelected(value: Boolean) {
        zoneSelected = value
    }

    fun setGeoJsonSource(source: GeoJsonSource?) {
        geoJsonSource = source
    }

    fun setMapMoved(value: Boolean) {
        mapMoved = value
    }

    fun setListPosition(position: Int?) {
        if (position != listPosition.value) listPosition.value = position
    }

    fun getPermissionGranted() = permissionGranted

    fun getCameraState() = cameraState

    fun setLocationComponentState(enabled: Boolean, locationComponent: LocationComponent) {
        when (locationComponent) {
            LocationComponent.PERMISSION -> permissionGranted.value = enabled
            LocationComponent.SERVICES -> servicesEnabled.value = enabled
        }
        // Values never reported count as false, so permission true with services still unset gives
        // false.
        findParkingEnabled.value = permissionGranted.value == true && servicesEnabled.value == true
    }

    /**
     * The radius, in metres, of the next nearby search; null leaves it to the server.
     */
    fun setSearchRadius(radius: Int?) {
        // Only affects the next query built by updateSearchFromLocation or updateSearchFromPoint;
        // a query already running is not re-run.
        if (searchRadius.value != radius) searchRadius.value = radius
    }

    fun setPendingIndex(index: Int) {
        pendingIndex = index
    }

    fun setSearchRadiusIndex(value: Int) {
        searchRadiusIndex = value
    }

    fun setSearchNumber(number: String) {
        searchNumber.value = number
    }

    fun setScreenState(screenState: ScreenState) {
        if (this.screenState.value != screenState) this.screenState.value = screenState
    }

    fun setLocationEnabled(enabled: Boolean) {
        if (locationEnabled.value != enabled) locationEnabled.value = enabled
    }

    fun setMapIdle(idle: Boolean) {
        if (mapIdle.value != idle) mapIdle.value = idle
    }

    fun setZoomLevel(level: Int) {
        zoomLevel.value = level
    }

    fun setCameraState(state: CameraState) {
        cameraState = state
    }

    fun selectZone(id: Long) {
        // An id of zero or below clears the selection and keeps the old zone in previousZone.
        if (id <= 0) {
            previousZone = selectedZone.value
            selectedZone.value = null
        } else if (selectedZone.value?.id == id) {
            // Re-selecting the current zone does not re-emit selectedZone; it only sets the list
            // position.
            setListPosition(3)
        } else {
            previousZone = selectedZone.value
            // Looks the zone up in the list currently published, which may be filtered or a
            // number-search result. If that list has no data, only previousZone changes.
            nearbyZonesResult.value?.data?.let { zones ->
                selectZoneInList(zones, id)
            }
        }
    }

    fun selectFeature(feature: Feature?) {
        if (feature == null) {
            previousFeature = selectedFeature.value
            selectedFeature.value = null
        } else if (selectedFeature.value == feature) {
            // Features are compared with equals, and re-selecting the same one only sets the
            // feature state.
            setFeatureState(3)
        } else {
            previousFeature = selectedFeature.value
            selectedFeature.value = feature
        }
    }

    fun refreshUserLocation() {
        // Setting the same value again still notifies LiveData observers, which forces them to
        // refresh.
        userLocation.value = userLocation.value
    }

    fun updateSearchFromLocation(userLocation: Location) {
        searchQuery.value = searchQueryFromLocation(userLocation)
    }

    fun updateSearchFromPoint(point: Point) {
        searchQuery.value = searchQueryFromPoint(point)
    }

    fun filterNearbyZones(filterString: String) {
        // There is nothing to filter until the first nearby result arrives.
        val cached = nearbyZones ?: return
        // An empty filter republishes the cached result unchanged. Otherwise it keeps zones whose
        // number contains the text, case-sensitive, along with the cached status, message and
        // error. For example, "12" keeps "120" and "512" but not "21". If the cached result has no
        // data, null is published.
        val publishList = if (filterString.isEmpty()) cached
        else cached.data?.let { zones ->
            listMode.value = NearbyZonesFragment.SearchMode.FILTER
            val filtered = ArrayList<Zone>()
            for (zone in zones) {
                if (zone.number.contains(filterString)) filtered.add(zone)
            }
            Resource<List<Zone>>(cached.status, filtered, cached.message, cached.error)
        }
        nearbyZonesResult.value = publishList
    }

    fun createLocation(lat: Double, lng: Double): Location {
        return Location("").apply {
            latitude = lat
            longitude = lng
        }
    }

    private fun buildCameraOptions(point: Point, zoom: Double): CameraOptions {
        // Pitch and bearing come from the last camera state, so moving to the user keeps the
        // current tilt and rotation.
        return CameraOptions.Builder()
            .center(point)
            .zoom(zoom)
            .pitch(cameraState?.pitch ?: DEFAULT_PITCH)
            .bearing(cameraState?.bearing ?: DEFAULT_BEARING)
            .build()
    }

    fun resetStateIfNoZone() {
        // selectedZoneId gives -1 when nothing is selected, so the sheet collapses only when there
        // is no zone.
        if (selectedZoneId() <= 0L) {
            setMapState(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    fun formatDistance(context: android.content.Context, distanceMeters: Float): String {
        // A locale country equal to that of Locale.US selects imperial formatting; every other
        // country gets metric.
        return if (LocaleHelper.getLocale(context).country == Locale.US.country)
            CurrencyFormatter.formatImperial(distanceMeters)
        else
            CurrencyFormatter.formatMetric(distanceMeters)
    }

    fun setPoiList(list: List<MapLegendPoi>) {
        poiList = list
    }

    /**
     * Returns the launched Job; the callback runs on the main context after the settings fetch.
     */
    fun checkFindParkingEnabled(returnBody: (Boolean) -> Unit) = viewModelScope.launch(coroutineContextProvider.io) {
        val isEnabled = settingsRepo.fetchSettingsAsync(true).isFindParkingEnabled
        viewModelScope.launch(coroutineContextProvider.main) {
            returnBody(isEnabled)
        }
    }

    // Zoom derived from the ground resolution at the current zoom; the animation lasts at least two seconds
    fun computeCameraForPoint(point: Point, position: CameraState): Pair<CameraOptions, Long> {
        val circumference = cos(point.latitude()) * 4.0075016686E07
        // circumference cancels out of this expression, which reduces to log2(50 / (512 *
        // 2^zoom)). At current zoom 10 that is about -13.36, so the new zoom is 13.36 * 0.975 ≈
        // 13.02.
        val zoom = abs(log2(
            circumference / 2.0.pow(position.zoom) / 512.0 * 50.0 / circumference
        )) * 0.975
        // Duration grows by 1250 ms per zoom level gained, so going from 10 to 13.02 gives 3777
        // ms. Anything under 2000 ms, including a negative difference, becomes 2000.
        val off = ((zoom - position.zoom) * 1250).toLong()
        val duration = if (off < 2000L) 2000L else off
        return Pair(CameraOptions.Builder()
            .center(point)
            .zoom(zoom)
            .bearing(position.bearing)
            .pitch(position.pitch)
            .build(), duration)
    }

    private fun searchQueryFromLocation(location: Location): SearchQuery {
        val searchLocation = Location("").apply {
            // The search centre follows the camera centre when a camera state exists, while the
            // query keeps the given location as the user's.
            latitude = cameraState?.center?.latitude() ?: location.latitude
            longitude = cameraState?.center?.longitude() ?: location.longitude
        }
        return SearchQuery(searchLocation, location, searchRadius.value)
    }

    private fun searchQueryFromPoint(point: Point): SearchQuery {
        val searchLocation = createLocation(point.latitude(), point.longitude())
        return SearchQuery(searchLocation, searchLocation, searchRadius.value)
    }

    private fun requestZoom(latitude: Double, onResult: (Double) -> Unit) {
        viewModelScope.launch(coroutineContextProvider.io) {
            val defaultRadius = settingsRepo.fetchSettingsAsync(true).findParkingDefaultRadius
            viewModelScope.launch(coroutineContextProvider.main) {
                onResult(computeZoom(latitude, defaultRadius))
            }
        }
    }

    // Halves the visible span per zoom level until the search diameter fits in it
    private fun computeZoom(latitude: Double, defaultRadius: Double): Double {
        val scale = sqrt(524288.0)
        val divisor = 2.0
        // For example, radius 1.0 gives target = 1 * 2 * 5280 / 724.08 ≈ 14.58.
        val target = defaultRadius * divisor * 5280 / scale
        val absLatitude = abs(latitude)
        // The starting span depends on the band of the absolute latitude; 80 and above uses the
        // last value.
        var span = when {
            absLatitude >= 0.0 && absLatitude < 20.0 -> 256796.21
            absLatitude >= 20.0 && absLatitude < 40.0 -> 241309.5
            absLatitude >= 40.0 && absLatitude < 60.0 -> 196717.31
            absLatitude >= 60.0 && absLatitude < 80.0 -> 128398.1
            else -> 44592.19
        }
        // A target wider than the starting span gives zoom 0.
        if (target > span) return 0.0
        // Level L tests span/2^L down to span/2^(L+1). At latitude 45 with target 14.58,
        // 196717.31/2^13 ≈ 24.01 and 196717.31/2^14 ≈ 12.01 bracket the target, so 13 is returned.
        for (level in 0 until 25) {
            val half = span / divisor
            if (half <= target && target <= span) {
                return level.toDouble().coerceIn(0.0, 25.0)
            }
            span = half
        }
        // Reached only when no level from 0 to 24 brackets the target, for example when the target
        // is very small.
        return 12.0
    }

    private fun selectZoneInList(zones: List<Zone>, id: Long) {
        // An empty list clears the selection, while a list without the id leaves the selection
        // unchanged.
        if (zones.isNotEmpty()) {
            for (zone in zones) {
                if (zone.id == id) {
                    selectedZone.value = zone
                    // The map flies to the zone and highlights it.
                    cameraCenter.value = Point.fromLngLat(zone.location.lng, zone.location.lat)
                    break
                }
            }
        } else selectedZone.value = null
    }

    private fun observeSearchSources() {
        // A null search number maps to a null LiveData, which switchMap treats as having no
        // source.
        nearbyZonesResult.addSource(Transformations.switchMap(searchNumber) { number ->
            number?.let { zoneRepository.getZoneByNumber(it, null, true) }
        }) { resource ->
            listMode.value = NearbyZonesFragment.SearchMode.SEARCH
            nearbyZonesResult.value = resource
        }
        nearbyZonesResult.addSource(Transformations.switchMap(searchQuery) { query ->
            zoneRepository.getNearbyZones(query.searchLocation, radius = query.searchRadius)
        }) { result ->
            listMode.value = NearbyZonesFragment.SearchMode.FILTER
            nearbyZonesResult.value = result
            nearbyZones = result
        }
    }

}
