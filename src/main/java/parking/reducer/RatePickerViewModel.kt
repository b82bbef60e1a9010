/*
 * Runs a stepwise parking selection flow (zone, space or vehicle, rate, quote, card check) in
 * which each state change becomes a FindParkingReducer action, and the reducer turns the current
 * ViewState plus that action into the next ViewState. Most public request and select methods only
 * write Event-wrapped values into private MutableLiveData triggers. Observers registered in init
 * react to those triggers, usually by switchMapping them to repository LiveData whose Status
 * results are mapped to loading, loaded or error actions. Every reduction ends in publishState,
 * which updates both currentState and the MediatorLiveData exposed by getState. Source callbacks
 * run only while that mediator has an active observer, and all writes use LiveData.setValue, so
 * callers must be on the main thread.
 */
package parking.reducer

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import app.config.AppConfig
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import app.ui.dialog.Event
import app.ui.dialog.LocaleHelper
import app.coroutines.CoroutineContextProvider
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Holds no view reference; the screen observes getState() and calls the request and select
 * methods, while Context is passed in only for getOperatorName.
 */
class RatePickerViewModel(
    private val zoneRepository: ZoneRepository,
    private val vehicleRepository: VehicleRepository,
    private val spaceRepository: SpaceRepository,
    private val rateRepository: RateRepository,
    private val quoteRepository: QuoteRepository,
    private val appConfig: AppConfig,
    private val sessionRepository: SessionRepository,
    private val userSettingsProvider: UserSettingsProvider,
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository,
    private val appSettingsRepository: AppSettingsRepository,
    private val coroutineContextProvider: CoroutineContextProvider
) : ViewModel() {

    /**
     * The single output stream. Every trigger and repository result is attached to it as a source,
     * so nothing below is reduced until a UI observer makes it active.
     */
    private val state = MediatorLiveData<ViewState>()
    /**
     * Each observer below passes it currentState and one action, then publishes whatever ViewState
     * it returns.
     */
    private val reducer = FindParkingReducer()

    /**
     * Kept identical to state.value by publishState, so reductions can read the last state without
     * unwrapping the nullable LiveData value.
     */
    private var currentState = ViewState()

    /**
     * Each trigger below is written by exactly one public method and read by one observer
     * registered in init. Because MediatorLiveData only forwards the latest value on activation,
     * several writes made before the UI observes getState() collapse into the last one.
     */
    private val backTrigger = MutableLiveData<Event<Any>>()
    private val exitTrigger = MutableLiveData<Event<Any>>()
    private val retryTrigger = MutableLiveData<Event<Any>>()
    private val spaceAvailabilityRequest = MutableLiveData<Event<Space>>()
    private val zoneAvailabilityRequest = MutableLiveData<Event<Zone>>()
    /**
     * Written by requestZoneById; observeQuoteRequest reads the Long it carries and passes it to
     * requestQuote as arrivalTime.
     */
    private val zoneIdSelection = MutableLiveData<Event<Long>>()
    private val rateRequest = MutableLiveData<Event<Any>>()
    private val spacesRequest = MutableLiveData<Event<Long>>()
    private val vehiclesRequest = MutableLiveData<Event<Any>>()
    private val locationUpdate = MutableLiveData<Event<Location>>()
    private val nextPageRequest = MutableLiveData<Event<Any>>()
    private val quoteRequest = MutableLiveData<Event<Any>>()
    /**
     * Written only by selectZoneOrDefault with the configured single-zone id; observeZoneById
     * fetches that zone.
     */
    private val zoneIdRequest = MutableLiveData<Event<Long>>()
    private val spaceNumberRequest = MutableLiveData<Event<String>>()
    private val zoneNumberRequest = MutableLiveData<Event<String>>()
    private val spaceReset = MutableLiveData<Event<Any>>()
    private val spaceSelection = MutableLiveData<Event<Space>>()
    private val vehicleSelection = MutableLiveData<Event<Vehicle>>()
    private val zoneSelection = MutableLiveData<Event<Zone>>()
    private val clearRequest = MutableLiveData<Event<Any>>()
    private val zoneSuggestionRequest = MutableLiveData<Event<Zone>>()
    private val refreshRequest = MutableLiveData<Event<Any>>()

    /**
     * ViewState.screen holds one of these values and starts at LOAD_ZONE_CONFIGURATION; only the
     * reducer moves it between them.
     */
    enum class Step {
        LOAD_ZONE_CONFIGURATION,
        ENTER_ZONE,
        MULTI_ZONE_OPTION,
        CHECK_ZONE_AVAILABILITY,
        FETCH_SPACES,
        FETCH_VEHICLES,
        ENTER_SPACE,
        CHECK_SPACE_AVAILABILITY,
        ENTER_VEHICLE,
        FETCH_RATES,
        ENTER_RATE,
        ENTER_RATE_QUOTE_EXPIRED,
        FETCH_QUOTE,
        QUOTE_RECEIVED,
        CARD_FETCHED
    }

    init {
        // Publishes a default state before any source is attached, so state.value and currentState
        // are never null when a source callback or getOperatorName runs.
        publishState(ViewState())

        // Returns right away; the settings fetch finishes later on the io context, and only then
        // is the nearby-zones source attached.
        addAppSettingsSource()
        observeSessions()
        observeZoneNumber()
        observeZoneSelection()
        observeZoneSuggestion()
        observeZoneAvailability()
        observeRefreshTrigger()
        observeZoneById()
        observeSpaces()
        observeSpaceNumber()
        observeSpaceAvailability()
        observeSpaceSelection()
        observeNextPageRequest()
        observeVehicles()
        observeVehicleSelection()
        observeClearTrigger()
        observeQuoteRequest()
        observeBackTrigger()
        observeRetryTrigger()
        observeExitTrigger()
        observeRate()
        observeSpaceReset()
    }

    /**
     * Chains two switchMaps: each quoteRequest emission reloads all sessions, and each sessions
     * result is passed to getRecentZones. Only the recent-zones Resource reaches the reducer, as
     * RECENT_ZONES_UNAVAILABLE, RecentZonesLoaded or RecentZonesLoading.
     */
    private fun observeSessions() {
        val allSessions = Transformations.switchMap(quoteRequest) { sessionRepository.getAll() }
        val recentZones = Transformations.switchMap(allSessions) { sessionRepository.getRecentZones(it) }
        state.addSource(recentZones) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.RECENT_ZONES_UNAVAILABLE)
                )
                Status.SUCCESS -> FindParkingReducer.Action.RecentZonesLoaded(it.data)
                Status.LOADING -> FindParkingReducer.Action.RecentZonesLoading(it.data)
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    /**
     * When getContentIfNotHandled yields null, the lambda returns null, and switchMap then drops
     * its current source without emitting, so no action is reduced for that trigger.
     */
    private fun observeZoneById() {
        val fetchZone = Transformations.switchMap(zoneIdRequest) {
            it.getContentIfNotHandled()?.let { id ->
                zoneRepository.getZoneById(id)
            }
        }

        state.addSource(fetchZone) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.SINGLE_ZONE_NOT_FOUND)
                )
                Status.SUCCESS -> FindParkingReducer.Action.FetchSingleZoneLoaded(
                    it.data
                )
                Status.LOADING -> FindParkingReducer.Action.FetchSingleZoneLoading(it.data)
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    /**
     * Requires currentState.selectedZone to be set when the request arrives, because its id is
     * dereferenced with !! inside the switchMap.
     */
    private fun observeSpaceNumber() {
        val spaceByNumber = Transformations.switchMap(spaceNumberRequest) {
            // The number is upper-cased with Locale.ROOT, so "b12" is looked up as "B12" whatever
            // the device language.
            it.getContentIfNotHandled()?.let { number ->
                spaceRepository.getSpaceByNumber(currentState.selectedZone!!.id, number.uppercase(Locale.ROOT))
            }
        }

        state.addSource(spaceByNumber) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.SPACE_NOT_FOUND)
                )
                Status.SUCCESS -> FindParkingReducer.Action.FetchUserEnteredSpaceLoaded(
                    it.data
                )
                Status.LOADING -> FindParkingReducer.Action.FetchUserEnteredSpaceLoading(it.data)
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    /**
     * Passes the last known location, which may be null, with the number; a failed lookup becomes
     * ZONE_NOT_FOUND.
     */
    private fun observeZoneNumber() {
        val zoneByNumber = Transformations.switchMap(zoneNumberRequest) {
            it.getContentIfNotHandled()?.let { number ->
                zoneRepository.getZoneByNumber(number, currentState.location, null)
            }
        }

        state.addSource(zoneByNumber) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.ZONE_NOT_FOUND)
                )
                // Only zones passing isValidZoneType reach the reducer; if the data is null, the
                // action carries null rather than an empty list.
                Status.SUCCESS -> FindParkingReducer.Action.FetchUserEnteredZoneLoaded(it.data?.filter { zone ->
                    zone.isValidZoneType()
                })
                Status.LOADING -> FindParkingReducer.Action.FetchUserEnteredZoneLoading(it.data)
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    private fun observeSpaceReset() {
        state.addSource(spaceReset) {
            publishState(reducer.reduce(currentState, FindParkingReducer.Action.UserNavigatedToPayment(null)))
        }
    }

    /**
     * The vehicle and space selections below read their Event with peekContent, while zone
     * selection and zone suggestion use getContentIfNotHandled.
     */
    private fun observeSpaceSelection() {
        state.addSource(spaceSelection) {
            it?.peekContent()?.let { space ->
                publishState(reducer.reduce(currentState, FindParkingReducer.Action.UserPickedSpace(space)))
            }
        }
    }

    private fun observeVehicleSelection() {
        state.addSource(vehicleSelection) {
            it?.peekContent()?.let { vehicle ->
                publishState(reducer.reduce(currentState, FindParkingReducer.Action.UserPickedVehicle(vehicle)))
            }
        }
    }

    private fun observeZoneSelection() {
        state.addSource(zoneSelection) {
            it?.getContentIfNotHandled()?.let { zone ->
                publishState(reducer.reduce(currentState, FindParkingReducer.Action.UserPickedZone(zone)))
            }

        }
    }

    private fun observeClearTrigger() {
        state.addSource(clearRequest) {
            publishState(reducer.reduce(currentState, FindParkingReducer.Action.UserRequestedQuote(null)))
        }
    }

    private fun observeBackTrigger() {
        state.addSource(backTrigger) {
            publishState(reducer.reduce(currentState, FindParkingReducer.Action.ChangeSpace(null)))
        }
    }

    private fun observeZoneSuggestion() {
        state.addSource(zoneSuggestionRequest) {
            it?.getContentIfNotHandled()?.let { zone ->
                publishState(reducer.reduce(currentState, FindParkingReducer.Action.UserSelectedZoneFromFindParking(zone)))
            }
        }
    }

    private fun observeExitTrigger() {
        state.addSource(exitTrigger) {
            publishState(reducer.reduce(currentState, FindParkingReducer.Action.ChangeVehicle(null)))
        }
    }

    private fun observeRefreshTrigger() {
        state.addSource(refreshRequest) {
            // The reducer runs only when getContentIfNotHandled returns a value; a null Event or
            // null content leaves the state unchanged.
            if (it?.getContentIfNotHandled() != null) {
                publishState(reducer.reduce(currentState, FindParkingReducer.Action.ClearZoneCheck()))
            }
        }
    }

    /**
     * Called once, from addAppSettingsSource after the settings are reduced into state. It does
     * nothing when appSettings is still null or nearby zones are disabled; otherwise it attaches a
     * location-driven nearby-zones source.
     */
    private fun refreshNearbyZones() {
        currentState.appSettings?.let { appSettings ->
            if (!appSettings.isNearbyZonesEnabled) {
                return
            }

            val nearbyZones = Transformations.switchMap(locationUpdate) { event ->
                if (event.peekContent() == null) {
                    publishState(reducer.reduce(currentState, FindParkingReducer.Action.NearbyZonesUnavailable(null)))
                    return@switchMap null
                }

                val location = event.getContentIfNotHandled()
                return@switchMap location?.let {
                    zoneRepository.getNearbyZones(it)
                }
            }

            // Nearby results go through the same isValidZoneType filter as zones entered by
            // number, and a failure becomes NEARBY_ZONES_UNAVAILABLE.
            state.addSource(nearbyZones) {
                val action = when (it.status) {
                    Status.ERROR -> FindParkingReducer.Action.Error(
                        FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.NEARBY_ZONES_UNAVAILABLE)
                    )
                    Status.SUCCESS -> FindParkingReducer.Action.NearbyZonesLoaded(it.data?.filter { zone ->
                        zone.isValidZoneType()
                    })
                    Status.LOADING -> FindParkingReducer.Action.NearbyZonesLoading(it.data)
                }
                publishState(reducer.reduce(currentState, action))
            }
        }
    }

    private fun observeRetryTrigger() {
        state.addSource(retryTrigger) {
            publishState(reducer.reduce(currentState, FindParkingReducer.Action.ChangeZone(null)))
        }
    }

    /**
     * Sends the selected zone id, the space id and LocaleHelper.currentLocale() to the repository,
     * so a zone must already be selected.
     */
    private fun observeSpaceAvailability() {
        val spaceAvailability = Transformations.switchMap(spaceAvailabilityRequest) { event ->
            event?.getContentIfNotHandled()?.let { space ->
                spaceRepository.getSpaceAvailability(currentState.selectedZone!!.id, space.id, LocaleHelper.currentLocale())
            }
        }

        state.addSource(spaceAvailability) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.SPACE_AVAILABILITY_CHECK_FAILED)
                )
                Status.SUCCESS -> FindParkingReducer.Action.CheckSpaceAvailabilityLoaded(
                    it.data
                )
                Status.LOADING -> FindParkingReducer.Action.CheckSpaceAvailabilityLoading(it.data)
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    /**
     * Only the zone's id is sent; a failed check becomes ZONE_AVAILABILITY_CHECK_FAILED.
     */
    private fun observeZoneAvailability() {
        val zoneAvailability = Transformations.switchMap(zoneAvailabilityRequest) {
            it.getContentIfNotHandled()?.let {
                zoneRepository.getZoneAvailability(it.id)
            }
        }

        state.addSource(zoneAvailability) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.ZONE_AVAILABILITY_CHECK_FAILED)
                )
                Status.SUCCESS -> FindParkingReducer.Action.CheckZoneAvailabilityLoaded(
                    it.data
                )
                Status.LOADING -> FindParkingReducer.Action.CheckZoneAvailabilityLoading(it.data)
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    /**
     * The rate request carries no data; every input comes from currentState, and the switchMap
     * runs again on each emission.
     */
    private fun observeRate() {
        val rate = Transformations.switchMap(rateRequest) {
            // Zone type decides the rate kind: "lpn" zones are priced per vehicle
            // (Rate.Type.VEHICLE, selectedVehicle id), and every other type per space
            // (Rate.Type.SPACE, selectedSpace id). The matching selection must be non-null or the
            // !! throws.
            val type = if (currentState.selectedZone!!.type == "lpn")
                Rate.Type.VEHICLE
            else
                Rate.Type.SPACE

            val selectableId = when (currentState.selectedZone!!.type) {
                "lpn" -> currentState.selectedVehicle!!.id
                else -> currentState.selectedSpace!!.id
            }

            rateRepository.getRateForZone(currentState.selectedZone!!.id, type, selectableId)
        }

        state.addSource(rate) {
            val action = when (it.status) {
                Status.ERROR -> {
                    // Unlike the other failures, this one carries the error code, 0 when the
                    // Resource has no error, and the message for the reducer.
                    FindParkingReducer.Action.Error(
                        FindParkingReducer.Action.ErrorInfo(
                            ViewState.ViewError.FETCH_RATES_FAILED,
                            it.error?.code ?: 0,
                            it.message
                        )
                    )
                }
                Status.SUCCESS -> FindParkingReducer.Action.FetchRatesLoaded(
                    it.data
                )
                Status.LOADING -> FindParkingReducer.Action.FetchRatesLoading(it.data)
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    /**
     * Fetches by the zone id carried in the Event from requestSpaces; zones with alphanumeric
     * spaces never reach this path.
     */
    private fun observeSpaces() {
        val spaces = Transformations.switchMap(spacesRequest) {
            it.getContentIfNotHandled()?.let {
                spaceRepository.getSpaces(it)
            }
        }

        state.addSource(spaces) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.FETCH_SPACES_FAILED)
                )
                Status.SUCCESS -> FindParkingReducer.Action.FetchSpacesLoaded(
                    it.data
                )
                Status.LOADING -> FindParkingReducer.Action.FetchSpacesLoading(it.data)
            }

            publishState(reducer.reduce(currentState, action))
        }
    }

    /**
     * The zone in the Event is ignored; each emission reloads every vehicle from the repository.
     */
    private fun observeVehicles() {
        val vehicles = Transformations.switchMap(vehiclesRequest) {
            vehicleRepository.getAll()
        }

        state.addSource(vehicles) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.FETCH_VEHICLES_FAILED)
                )
                Status.LOADING -> FindParkingReducer.Action.FetchVehiclesLoading(it.data)
                Status.SUCCESS -> FindParkingReducer.Action.FetchVehiclesLoaded(
                    it.data
                )
            }

            publishState(reducer.reduce(currentState, action))
        }
    }

    private fun observeNextPageRequest() {
        val nextPage = Transformations.switchMap(nextPageRequest) {
            // Reads state.value rather than currentState; both hold the same object after
            // publishState, and a selected zone is required.
            spaceRepository.nextPage(state.value!!.selectedZone!!.id)
        }

        state.addSource(nextPage) {
            // A null Resource is reduced like an error, so the switch always produces an action.
            val action = when (it?.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.FETCH_SPACE_NEXT_PAGE_FAILED)
                )
                Status.SUCCESS -> FindParkingReducer.Action.NextSpacePageLoaded(
                    it.data!!
                )
                Status.LOADING -> FindParkingReducer.Action.NextSpacePageLoading(null)
                else -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.FETCH_SPACE_NEXT_PAGE_FAILED)
                )
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    private fun observeQuoteRequest() {
        // Requires a fetched rate and a selected zone; vehicle and space ids are optional and sent
        // as null when not selected. Only the createdAt time of the rate is sent.
        val quote = Transformations.switchMap(zoneIdSelection) {
            it.getContentIfNotHandled()?.let {
                quoteRepository.requestQuote(
                    rateCreatedAt = currentState.rate!!.createdAt,
                    arrivalTime = it,
                    zoneId = currentState.selectedZone!!.id,
                    vehicleId = currentState.selectedVehicle?.id,
                    spaceId = currentState.selectedSpace?.id
                )
            }
        }

        state.addSource(quote) {
            val action = when (it.status) {
                Status.ERROR -> FindParkingReducer.Action.Error(
                    FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.FETCH_QUOTE_FAILED, message = it.message)
                )
                Status.SUCCESS -> FindParkingReducer.Action.FetchQuoteLoaded(
                    it.data
                )
                Status.LOADING -> FindParkingReducer.Action.FetchQuoteLoading(it.data)
            }
            publishState(reducer.reduce(currentState, action))
        }
    }

    /**
     * The only place that writes state, so currentState and the emitted value stay the same
     * object. Must run on the main thread because of setValue.
     */
    private fun publishState(newState: ViewState) {
        currentState = newState
        state.value = newState
    }

    /**
     * Fetches settings on the io context, then switches to main so publishState's setValue runs on
     * the main thread. refreshNearbyZones runs after the reduction because it reads appSettings
     * from currentState.
     */
    private fun addAppSettingsSource(): Job {
        return viewModelScope.launch(coroutineContextProvider.io) {
            var settings: AppSettings? = appSettingsRepository.fetchSettingsAsync()
            viewModelScope.launch(coroutineContextProvider.main) {
                publishState(reducer.reduce(currentState, FindParkingReducer.Action.AppSettingsLoaded(settings)))
                refreshNearbyZones()
            }
        }
    }

    /**
     * Unlike the trigger methods, this reduces synchronously, so the new state is published before
     * the method returns.
     */
    fun setChangeScene(changeScene: Boolean) {
        publishState(reducer.reduce(currentState, FindParkingReducer.Action.LocationPermissionUpdated(changeScene)))
    }

    fun requestSpaceByNumber(space: String) {
        spaceNumberRequest.value = Event(space)
    }

    fun requestZoneByNumber(number: String) {
        zoneNumberRequest.value = Event(number)
    }

    fun requestSpaceReset() {
        spaceReset.value = Event(Unit)
    }

    fun selectSpace(space: Space) {
        spaceSelection.value = Event(space)
    }

    fun selectVehicle(vehicle: Vehicle) {
        vehicleSelection.value = Event(vehicle)
    }

    fun selectZone(zone: Zone) {
        zoneSelection.value = Event(zone)
    }

    fun clearRateSelection() {
        clearRequest.value = Event(Unit)
    }

    fun clearZoneCheck() {
        refreshRequest.value = Event(Unit)
    }

    fun requestBack() {
        backTrigger.value = Event(Unit)
    }

    fun requestExit() {
        exitTrigger.value = Event(Unit)
    }

    fun requestRetry() {
        retryTrigger.value = Event(Unit)
    }

    /**
     * An explicit zone wins and is reduced as a suggestion. With no zone, the configured single
     * zone is fetched by id, and with neither, nothing happens.
     */
    fun selectZoneOrDefault(zone: Zone?) {
        if (zone != null) {
            zoneSuggestionRequest.value = Event(zone)
        } else if (hasStoredZone()) {
            zoneIdRequest.value = Event(getStoredZoneId())
        }
    }

    fun requestSpaceAvailability(space: Space) {
        spaceAvailabilityRequest.value = Event(space)
    }

    fun requestZoneAvailability(zone: Zone) {
        zoneAvailabilityRequest.value = Event(zone)
    }

    fun requestZoneById(zoneId: Long) {
        zoneIdSelection.value = Event(zoneId)
    }

    fun requestRate() {
        rateRequest.value = Event(Unit)
    }

    /**
     * For zones with alphanumeric spaces there is no list to fetch: an empty list is reduced as
     * loaded at once, so the next step can proceed without a network call.
     */
    fun requestSpaces(zone: Zone) {
        if (zone.settings.alphaNumericSpacesEnabled) {
            publishState(reducer.reduce(currentState, FindParkingReducer.Action.FetchSpacesLoaded(emptyList())))
            return
        }

        spacesRequest.value = Event(zone.id)
    }

    fun requestVehicles(zone: Zone) {
        vehiclesRequest.value = Event(zone)
    }

    /**
     * Attaches a fresh source on each call and detaches it after the first ERROR or SUCCESS
     * result, so it reports once per call. hasCard is true only for non-empty data; an error with
     * no data counts as no card.
     */
    fun requestCardCheck() {
        val cards = cardRepository.getAll()
        state.addSource(cards) {
            if (it != null) {
                when (it.status) {
                    Status.LOADING -> return@addSource
                    Status.ERROR, Status.SUCCESS -> {
                        val hasCard = it.data?.isNotEmpty() ?: false
                        publishState(reducer.reduce(currentState, FindParkingReducer.Action.PaymentCardFetched(hasCard)))
                        state.removeSource(cards)
                    }
                }
            }
        }
    }

    /**
     * The locationPhrase from app settings overrides the configured label when non-empty; a null
     * or "" phrase falls back to the label from AppConfig.
     */
    fun getOperatorName(context: Context): String {
        val baseName = appConfig.getLocationLabel(context)
        val prefsName = state.value?.appSettings?.locationPhrase ?: ""
        var name: String = baseName
        if (prefsName.isNotEmpty()) {
            name = prefsName
        }
        return name
    }

    /**
     * True whenever AppConfig has a single-zone value, which makes selectZoneOrDefault fetch that
     * zone when no zone is given.
     */
    fun hasStoredZone(): Boolean {
        return appConfig.getSingleZone() != null
    }

    /**
     * Returns 0 when no single zone is configured; selectZoneOrDefault calls it only after
     * hasStoredZone returned true.
     */
    private fun getStoredZoneId(): Long {
        val zoneId = appConfig.getSingleZone()
        return if (zoneId != null) {
            zoneId.toLong()
        } else {
            0
        }
    }

    /**
     * Returns the mediator itself, so observing it is what activates every source attached in
     * init.
     */
    fun getState(): MediatorLiveData<ViewState> {
        return state
    }

    fun getUserId(): LiveData<Long> {
        return userRepository.getUserIdLiveData()
    }

    fun requestNextPage() {
        nextPageRequest.value = Event(Unit)
    }

    /**
     * Drives the nearby-zones source, but only once refreshNearbyZones has attached it after
     * settings load with nearby zones enabled.
     */
    fun updateLocation(location: Location) {
        locationUpdate.value = Event(location)
    }

    fun requestQuote() {
        quoteRequest.value = Event(Unit)
    }

    /**
     * Clears the error by reducing an Error action whose value is NONE, the same value ViewState
     * starts with.
     */
    fun clearError() {
        publishState(
            reducer.reduce(
                currentState,
                FindParkingReducer.Action.Error(FindParkingReducer.Action.ErrorInfo(ViewState.ViewError.NONE))
            )
        )
    }

    /**
     * Only records the location in state via the reducer; the nearby-zones fetch is driven by
     * updateLocation.
     */
    fun requestNearbyZones(location: Location?) {
        publishState(reducer.reduce(currentState, FindParkingReducer.Action.LocationLoaded(location)))
    }

    fun requestRecentZones() {
        publishState(reducer.reduce(currentState, FindParkingReducer.Action.ShowLoadingSingleZone(null)))
    }

    /**
     * Returns true when the provider reports the hint as not yet shown for this zone and flag, and
     * records it as shown first. A second call with the same arguments then returns false, as long
     * as the provider keeps that record.
     */
    fun shouldShowRatePickerHint(zoneId: Long, showEachTime: Boolean?): Boolean {
        if (!userSettingsProvider.getRatePickerHintShown(zoneId, showEachTime)) {
            userSettingsProvider.setRatePickerHintShown(zoneId, showEachTime)
            return true
        }
        return false
    }

    /**
     * Immutable snapshot; each reduction produces a new instance. Defaults start on
     * LOAD_ZONE_CONFIGURATION with error NONE, changeScene true and nearby zones counted as
     * available.
     */
    data class ViewState(
        val nearbyZones: List<Zone>? = null,
        val recentZones: List<Zone>? = null,
        val multiOptionZones: List<Zone>? = null,
        val selectedZone: Zone? = null,
        val spaces: List<Space>? = null,
        val vehicles: List<Vehicle>? = null,
        val selectedSpace: Space? = null,
        val selectedVehicle: Vehicle? = null,
        val rate: Rate? = null,
        val spaceAvailability: SpaceAvailability? = null,
        val zoneAvailability: ZoneAvailability? = null,
        val quote: Quote? = null,
        val hasCard: Boolean = false,
        val hasWallet: Boolean = false,
        val location: Location? = null,
        val screen: Step = Step.LOAD_ZONE_CONFIGURATION,
        val changeScene: Boolean = true,
        val error: ViewError? = ViewError.NONE,
        val errorMessage: String? = null,
        val checkedForSingleZone: Boolean = false,
        val checkedZoneAvailability: Boolean = false,
        val fetchedSpaces: Boolean = false,
        val fetchedVehicles: Boolean = false,
        val checkedSpaceAvailability: Boolean = false,
        val fetchedRates: Boolean = false,
        val fetchedQuote: Boolean = false,
        val fetchedZoneSuggestions: Boolean = false,
        val showedQuote: Boolean = false,
        val serverErrorFetchingRates: Boolean = false,
        val nearbyZonesAvailable: Boolean = true,
        val newPageLoaded: Boolean = false,
        val newPageFound: Boolean = false,
        val appSettings: AppSettings? = null
    ) {

        // In this class each repository failure maps to one value, for example a failed rate fetch
        // to FETCH_RATES_FAILED; NONE is both the starting value and what clearError sets.
        enum class ViewError {
            NEARBY_ZONES_UNAVAILABLE,
            RECENT_ZONES_UNAVAILABLE,
            SINGLE_ZONE_NOT_FOUND,
            ZONE_IS_CLOSED,
            ZONE_NOT_FOUND,
            SPACE_CLOSED,
            SPACE_NOT_FOUND,
            ZONE_AVAILABILITY_CHECK_FAILED,
            SPACE_AVAILABILITY_CHECK_FAILED,
            FETCH_VEHICLES_FAILED,
            FETCH_SPACES_FAILED,
            FETCH_RATES_FAILED,
            FETCH_QUOTE_FAILED,
            FETCH_SPACE_NEXT_PAGE_FAILED,
            NONE;
        }
    }

}
