/*
 * Drives the active-sessions screen by feeding repository streams for active sessions, all
 * sessions (used for quick park), a single configured zone, its availability and per-request
 * quotes into one MediatorLiveData. Each result handler maps a Resource status (LOADING, SUCCESS
 * or ERROR) to an ActiveSessionReducer action. The reducer folds that action into currentState,
 * and setState stores and posts the result. The screen starts the streams by calling
 * observeSessions and observeZone, while each quote source is attached per request and detached
 * once it finishes.
 */
package app.session.active

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.AppConfig
import app.coroutines.CoroutineContextProvider
import app.session.active.ActiveSessionViewModel.ViewState.ErrorType.NONE
import app.session.active.ActiveSessionViewModel.ViewState.ErrorType.QUICK_PARK_UNAVAILABLE
import app.session.active.ActiveSessionViewModel.ViewState.ErrorType.QUOTE_REQUEST
import app.session.active.ActiveSessionViewModel.ViewState.ErrorType.SESSIONS_UNAVAILABLE
import app.session.active.ActiveSessionViewModel.ViewState.ErrorType.ZONE_REQUEST
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status.ERROR
import io.parking.core.data.Status.LOADING
import io.parking.core.data.Status.SUCCESS
import io.parking.core.data.quote.CalculationOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import io.reactivex.Flowable
import kotlinx.coroutines.launch
import util.AppClock
import java.util.concurrent.TimeUnit

class ActiveSessionViewModel constructor(
    sessionRepo: SessionRepository,
    private val quoteRepository: QuoteRepository,
    private val preferences: AppConfig,
    zoneRepository: ZoneRepository,
    private val settingsRepo: AppSettingsRepository,
    private val coroutineContextProvider: CoroutineContextProvider,
    private val application: Application,
) : ViewModel(), SettingsProvider {

    /**
     * Single output stream for the view; every repository source is attached here through
     * addSource.
     */
    private val state = MediatorLiveData<ViewState>()
    /**
     * Reducers read this field rather than state.value because postValue applies later, so two
     * reductions in a row would otherwise build on a stale state and lose the first change.
     */
    private var currentState: ViewState = ViewState(appSettings = settingsRepo.currentSettings)
    private val activeSessionsSource = sessionRepo.getActiveSessionsAsLiveData()
    private val quickSessionsSource = sessionRepo.getAll()
    private val reducer = ActiveSessionReducer()

    /**
     * This runs before the zone fields below are initialized, so the launched work may only touch
     * members declared above it.
     */
    init {
        addAppSettingsSource()
    }

    /**
     * When no single zone is configured, the id falls back to 0 and the zone sources below are
     * still built with it; hasZoneId keeps the real answer.
     */
    private val zoneId: Long = preferences.getSingleZone()?.toLong() ?: 0
    private val hasZoneId: Boolean = preferences.getSingleZone() != null
    private val zoneAvailabilitySource = zoneRepository.getZoneAvailability(zoneId)
    private val zoneSource = zoneRepository.getZoneById(zoneId)

    /**
     * quoteSource is passed in so the handler can detach itself once the request settles.
     */
    private fun onQuoteResult(
        quoteSource: LiveData<Resource<Quote>>,
        oldSession: Session,
        quoteResult: Resource<Quote>,
    ) {
        setState(
            when (quoteResult.status) {
                LOADING -> reducer.reduce(currentState, ActiveSessionReducer.Actions.ActionRequestQuote())

                SUCCESS -> {
                    // Detaching on SUCCESS stops a later emission from the same source from
                    // reducing the quote again.
                    state.removeSource(quoteSource)
                    val quote = quoteResult.data?.let {
                        with(oldSession) {
                            // spaceOrLPN takes the vehicle plate first, then the space number,
                            // then an empty string.
                            ActiveSessionReducer.Actions.QuoteInfo(
                                quoteId = it.id,
                                zoneName = zone.name ?: "",
                                zoneNumber = zone.number,
                                smsEnabled = zone.settings.smsEnabled,
                                spaceOrLPN = vehicle?.licensePlateNumber ?: space?.number ?: ""
                            )
                        }
                    }

                    // A successful result with no data is reported as QUICK_PARK_UNAVAILABLE
                    // rather than as a quote error.
                    quote?.let {
                        reducer.reduce(currentState,
                            ActiveSessionReducer.Actions.ActionQuoteLoaded(it))
                    } ?: reducer.reduce(currentState,
                        ActiveSessionReducer.Actions.ActionError(
                            ActiveSessionReducer.Actions.ErrorInfo(QUICK_PARK_UNAVAILABLE)
                        )
                    )
                }

                ERROR -> {
                    // Errors also detach the source, and the server message is carried into the
                    // state.
                    state.removeSource(quoteSource)
                    reducer.reduce(currentState,
                        ActiveSessionReducer.Actions.ActionError(
                            ActiveSessionReducer.Actions.ErrorInfo(
                                errorMessage = quoteResult.message,
                                errorType = QUOTE_REQUEST
                            )
                        )
                    )
                }
            }
        )
    }

    /**
     * LOADING still passes activeSessionsResult.data, so cached sessions can be shown while a
     * refresh runs.
     */
    private fun onActiveSessionsResult(activeSessionsResult: Resource<List<Session>>) {
        setState(
            when (activeSessionsResult.status) {
                LOADING -> reducer.reduce(
                    currentState, ActiveSessionReducer.Actions.ActionSessionsLoading(activeSessionsResult.data))

                SUCCESS -> reducer.reduce(
                    currentState, ActiveSessionReducer.Actions.ActionSessionsLoaded(activeSessionsResult.data))

                ERROR -> reducer.reduce(currentState,
                    ActiveSessionReducer.Actions.ActionError(
                        ActiveSessionReducer.Actions.ErrorInfo(SESSIONS_UNAVAILABLE)
                    )
                )
            }
        )
    }

    private fun onQuickSessionsResult(quickSessionsResult: Resource<List<Session>>) {
        setState(
            when (quickSessionsResult.status) {
                LOADING -> reducer.reduce(
                    currentState, ActiveSessionReducer.Actions.ActionQuickParkLoading(quickSessionsResult.data))

                SUCCESS -> reducer.reduce(
                    currentState, ActiveSessionReducer.Actions.ActionQuickParkLoaded(quickSessionsResult.data))

                // Quick-park failures reuse SESSIONS_UNAVAILABLE, the same type active-session
                // failures use, so the two cannot be told apart from errorType.
                ERROR -> reducer.reduce(currentState,
                    ActiveSessionReducer.Actions.ActionError(
                        ActiveSessionReducer.Actions.ErrorInfo(SESSIONS_UNAVAILABLE)
                    )
                )
            }
        )
    }

    /**
     * currentState changes at once, while observers of state see the value only after postValue
     * delivers it on the main thread.
     */
    private fun setState(newState: ViewState) {
        currentState = newState
        state.postValue(currentState)
    }

    /**
     * The settings are fetched on the io context, then the reduce and write happen on main, the
     * same thread the source callbacks use for currentState.
     */
    private fun addAppSettingsSource() =
        viewModelScope.launch(coroutineContextProvider.io) {
            val result = settingsRepo.fetchSettingsAsync()

            viewModelScope.launch(coroutineContextProvider.main) {
                setState(
                    reducer.reduce(
                        currentState, ActiveSessionReducer.Actions.ActionAppSettingsLoaded(result)
                    )
                )
            }
        }

    private fun requestQuote(
        zoneId: Long,
        vehicleId: Long?,
        duration: Long
    ): LiveData<Resource<Quote>> {
        // The new quote starts now, and only the length of the old session is reused.
        val dateTime = AppClock.now()
        return quoteRepository.requestQuote(dateTime,
            duration, zoneId, vehicleId, null, calculationOption = CalculationOption.QuickPark)
    }

    /**
     * The purchased end time is used only when it exists, the feature flag is on and it falls
     * after the start; otherwise endTime is used. Example: start 10:00 with purchased end 12:00
     * and the flag on gives 7200 s / 60 = 120 minutes. Integer division drops partial minutes, so
     * 90 s gives 1.
     */
    fun requestQuickParkQuote(oldSession: Session) {
        val dateTimeStart = oldSession.startTime
        val dateTimeEnd =
            if (oldSession.purchasedEndTime != null &&
                settingsRepo.currentSettings.featureFlags.isPurchasedEndTimeEnabled()
                && oldSession.purchasedEndTime.isAfter(oldSession.startTime))
                oldSession.purchasedEndTime
        else oldSession.endTime

        // Duration in minutes
        val duration = (dateTimeEnd.toEpochSecond() - dateTimeStart.toEpochSecond()) / 60
        val zoneId = oldSession.zone.id
        val vehicleId = oldSession.vehicle?.id
        val quoteSource = requestQuote(zoneId, vehicleId, duration)

        // Each call attaches its own source, so overlapping requests each reduce their own results
        // until they finish.
        state.addSource(quoteSource) { onQuoteResult(quoteSource, oldSession, it) }
    }

    /**
     * Removing before adding makes repeated calls safe, because MediatorLiveData throws if the
     * same source is added again with a different observer, and each call here creates new
     * lambdas.
     */
    fun observeSessions() {
        state.run {
            removeSource(activeSessionsSource)
            removeSource(quickSessionsSource)
            addSource(activeSessionsSource) { onActiveSessionsResult(it) }
            addSource(quickSessionsSource) { onQuickSessionsResult(it) }
        }
    }

    /**
     * Reads state.value, which can lag currentState. It returns an empty list when nothing has
     * been posted yet, and zone ids are compared as strings.
     */
    fun filterSessions(disabledZoneIds: List<String>): List<Session> {
        val activeSessions = ArrayList<Session>()
        state.value?.quickSessions?.forEach {
            if (!disabledZoneIds.contains(it.zone.id.toString())) { activeSessions.add(it) }
        }
        return activeSessions
    }

    /**
     * Resets the error to NONE through the same error action used for failures.
     */
    fun clearError() {
        setState(reducer.reduce(currentState,
            ActiveSessionReducer.Actions.ActionError(
                ActiveSessionReducer.Actions.ErrorInfo(NONE)
            )
        ))
    }

    /**
     * Detaches the long-lived sources so they stop pushing into this ViewModel after it is
     * cleared.
     */
    override fun onCleared() {
        super.onCleared()
        with (state) {
            removeSource(quickSessionsSource)
            removeSource(activeSessionsSource)
            removeSource(zoneSource)
            removeSource(zoneAvailabilitySource)
        }
    }

    /**
     * Tapping the active-sessions area clears any loaded quote from the state.
     */
    fun onActiveSessionsClicked() {
        setState(reducer.reduce(currentState, ActiveSessionReducer.Actions.ActionClearQuote()))
    }

    /**
     * Tapping the quick-sessions area clears the single-zone data from the state.
     */
    fun onQuickSessionsClicked() {
        setState(reducer.reduce(currentState, ActiveSessionReducer.Actions.ActionClearZone()))
    }

    /**
     * Uses the same remove-then-add pattern as observeSessions, so it can be called more than
     * once.
     */
    fun observeZone() {
        state.removeSource(zoneAvailabilitySource)
        state.removeSource(zoneSource)
        state.addSource(zoneSource) { result -> onZoneResult(result) }
        state.addSource(zoneAvailabilitySource) { result -> onZoneAvailabilityResult(result) }
    }

    private fun onZoneResult(result: Resource<Zone>) {
        when (result.status) {
            // LOADING is handled like SUCCESS so cached zone data shows during a refresh, and
            // result.data may be null.
            LOADING, SUCCESS -> {
                setState(reducer.reduce(currentState,
                    ActiveSessionReducer.Actions.ActionSingleZoneLoaded(
                        zone = result.data,
                    )))
            }
            ERROR -> {
                setState(reducer.reduce(currentState,
                    ActiveSessionReducer.Actions.ActionError(
                        ActiveSessionReducer.Actions.ErrorInfo(errorType = ZONE_REQUEST)
                    )))
            }
        }
    }

    /**
     * Availability ignores LOADING, so the last loaded availability stays until a new result or an
     * error arrives.
     */
    private fun onZoneAvailabilityResult(result: Resource<ZoneAvailability>) {
        when (result.status) {
            SUCCESS -> {
                setState(reducer.reduce(currentState,
                    ActiveSessionReducer.Actions.ActionSingleZoneAvailabilityLoaded(
                        zoneAvailability = result.data,
                    )))
            }
            ERROR -> {
                setState(reducer.reduce(currentState,
                    ActiveSessionReducer.Actions.ActionError(
                        ActiveSessionReducer.Actions.ErrorInfo(errorType = ZONE_REQUEST)
                    )))
            }
            else -> {}
        }
    }

    /**
     * Emits 0, 1, 2, … once a second starting immediately. The LiveData subscribes while it has
     * active observers and cancels when it becomes inactive, and each call builds a new stream.
     */
    fun getTicker(): LiveData<Long> {
        val tickerFlowable = Flowable.interval(0, 1, TimeUnit.SECONDS)
        return LiveDataReactiveStreams.fromPublisher(tickerFlowable)
    }

    /**
     * The location phrase from the posted settings wins when it is non-empty; otherwise the
     * configured location label is returned.
     */
    override fun getZoneNameOrDefault(context: Context): String {
        val locationLabel = preferences.getLocationLabel(context)
        val locationPhrase = state.value?.appSettings?.locationPhrase

        return if (!locationPhrase.isNullOrEmpty()) {
            locationPhrase
        } else {
            locationLabel
        }
    }

    /**
     * Immutable snapshot produced by the reducer. The list defaults are fresh ArrayLists per
     * instance, and appSettings has no default, so it must always be supplied.
     */
    data class ViewState(
        val activeSessions: MutableList<Session> = ArrayList(),
        val activeSessionsLoading: Boolean = false,
        val quickSessions: MutableList<Session> = ArrayList(),
        val quickSessionsLoading: Boolean = false,
        val quoteId: Long? = null,
        val zoneName: String? = null,
        val zoneNumber: String? = null,
        val spaceOrLPN: String? = null,
        val smsEnabled: Boolean? = false,
        val errorType: ErrorType = NONE,
        val zone: Zone? = null,
        val zoneAvailability: ZoneAvailability? = null,
        val serverErrorMessage: String? = null,
        val appSettings: AppSettings
    ) {
        /**
         * NONE marks the no-error state that clearError restores.
         */
        enum class ErrorType {
            QUOTE_REQUEST, QUICK_PARK_UNAVAILABLE, SESSIONS_UNAVAILABLE, SINGLE_ZONE_CLOSED, NONE, ZONE_REQUEST
        }
    }

    fun getAppSettings() = settingsRepo.loadSettings()

    fun getViewState(): MediatorLiveData<ViewState> = state

    override fun getSettingsRepository(): AppSettingsRepository = settingsRepo

    /**
     * Reflects whether a single zone was configured at construction, not whether the zone has
     * loaded.
     */
    fun hasZone(): Boolean = hasZoneId
}
