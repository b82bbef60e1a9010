/*
 * Builds the sessions list from ActiveSessionViewModel's view state and sends card taps to
 * controller screens or to a quick-park quote request. Cards report taps through clickSubject.
 * timeSubject pushes the current time on each ticker emission so that countdowns can refresh. A
 * quote id in the state opens payment, and an error is shown and then cleared in the view model.
 * onViewCreated wires the list and the observers before it starts session and zone observation.
 */
package app.session.active

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.session.active.ActiveSessionViewModel.ViewState
import app.session.active.ActiveSessionsModel.SessionClickEvent
import app.session.active.ActiveSessionsModel.SessionItem
import app.session.openControllerScreen
import app.styleable.ViewIds
import app.ui.BaseController
import com.parkgenius.ParkGenius.R
import io.parking.core.data.serverMessage
import io.parking.core.data.session.Session
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.OffsetDateTime
import overlay.ConfigItem
import util.AppClock
import javax.inject.Inject

/**
 * The sessions page of the main pager: the running sessions with their countdowns, and the
 * sessions that can be parked again in one tap. Sheets such as the SMS preferences open over it in
 * activeSessionFragmentContainer.
 */
class ActiveSessionScreen : BaseController() {

    @Inject
    lateinit var viewModel: ActiveSessionViewModel

    override val controllerKey = "active_sessions"

    /**
     * There is one pair of subjects for the screen's lifetime, and every row gets the same
     * instances. So all cards feed the same click handler and the same time stream.
     */
    private val adapter = ActiveSessionsAdapter()
    private val clickSubject = PublishSubject.create<SessionClickEvent>()
    private val timeSubject = PublishSubject.create<OffsetDateTime>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_active_sessions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ViewIds.activeSessionsList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ActiveSessionScreen.adapter
        }
        // The disposable goes into subscriptions, which the base controller holds.
        subscriptions += clickSubject.subscribe { onSessionClick(it) }
        viewModel.getViewState().observe(viewLifecycleOwner) { render(it) }
        // The ticker's value is ignored, and each emission sends AppClock's current time.
        viewModel.getTicker().observe(viewLifecycleOwner) { timeSubject.onNext(AppClock.now()) }
        viewModel.observeSessions()
        // Zone observation starts only when the view model reports a zone.
        if (viewModel.hasZone()) viewModel.observeZone()
    }

    /**
     * One row of running sessions (or the loading or no-sessions card), then the quick-park row
     * when quick park is on and there is something to repeat.
     */
    private fun render(state: ViewState) {
        val rows = ArrayList<SessionItem>()
        // Exactly one of these rows is added. Active sessions win over loading, so a reload with
        // sessions already present keeps them listed.
        rows += when {
            state.activeSessions.isNotEmpty() -> row(2, state.activeSessions, getString(R.string.active_sessions))
            state.activeSessionsLoading -> row(4, null, null)
            else -> row(1, null, getString(R.string.no_active_sessions))
        }
        if (state.appSettings.isQuickParkEnabled) {
            // filterSessions gets the zone ids with quick park disabled. An empty result adds no
            // row.
            val quickSessions = viewModel.filterSessions(state.appSettings.quickParkDisabledZoneIds)
            if (quickSessions.isNotEmpty()) rows += row(3, quickSessions, getString(R.string.quick_park))
        }
        adapter.submitItems(rows)

        // Checkout opens on every render that still carries a quote id.
        state.quoteId?.let { quoteId -> openQuickParkCheckout(quoteId, state) }
        when (state.errorType) {
            // With no error this returns early, so clearError is called only after an error was
            // shown.
            ViewState.ErrorType.NONE -> return
            // A quote error becomes a notification when there is a server message and
            // serverMessage yields a value. A null at either step falls back to the generic server
            // error.
            ViewState.ErrorType.QUOTE_REQUEST -> state.serverErrorMessage?.let(::serverMessage)?.let { enqueueNotifications(ConfigItem.fromMessage(it)) } ?: showServerError()
            else -> showServerError()
        }
        viewModel.clearError()
    }

    /**
     * Every row gets the view model as its SettingsProvider, plus the screen's two subjects.
     */
    private fun row(viewType: Int, sessions: List<Session>?, header: String?) =
        SessionItem(viewType, sessions, header, viewModel, clickSubject, timeSubject)

    private fun onSessionClick(event: SessionClickEvent) {
        // Taps that arrive while the screen has no activity are dropped.
        val context = activity ?: return
        when (event.type) {
            SessionClickEvent.ClickType.SESSION_DETAIL_REQ -> context.openControllerScreen(ControllerType.SESSION_DETAIL_CONTROLLER) {
                // These click types must carry the session id as a Long, or the cast throws.
                putExtra("SESSION_ID", event.value as Long)
                putExtra("IS_APP_USING_V3_RATEPICKER", viewModel.getSettingsRepository().currentSettings.isAppUsingV3RatePicker)
            }
            SessionClickEvent.ClickType.ADD_TIME -> context.openControllerScreen(ControllerType.EXTEND_SESSION_CONTROLLER) {
                putExtra("SESSION_ID", event.value as Long)
                putExtra("IS_APP_USING_V3_RATEPICKER", viewModel.getSettingsRepository().currentSettings.isAppUsingV3RatePicker)
            }
            // Because of the safe cast, a quick-park tap whose value is not a Session is ignored.
            SessionClickEvent.ClickType.QUICK_PARK -> (event.value as? Session)?.let { viewModel.requestQuickParkQuote(it) }
        }
    }

    /**
     * A quick-park quote goes straight to payment; the quote is cleared so it opens once.
     */
    private fun openQuickParkCheckout(quoteId: Long, state: ViewState) {
        val context = activity ?: return
        context.openControllerScreen(ControllerType.CONFIRM_PAYMENT_CONTROLLER) {
            // ZONE_SMS_ENABLED is false both when smsEnabled is false and when it is null.
            putExtra("QUICK_PARK_BUNDLE_KEY", bundleOf(
                "QUOTE_ID" to quoteId,
                "ZONE_NAME" to state.zoneName,
                "ZONE_NUMBER" to state.zoneNumber,
                "SPACE_OR_LPN" to state.spaceOrLPN,
                "ZONE_SMS_ENABLED" to (state.smsEnabled == true),
                "LOCATION_TYPE" to viewModel.getZoneNameOrDefault(context)
            ))
        }
        // This runs after the payment screen is started, and only when an activity was present.
        viewModel.onActiveSessionsClicked()
    }
}
