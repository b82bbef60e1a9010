/*
 * Lets the user choose extra time for an existing parking session, shows the price, and requests a
 * quote before pushing the payment confirmation screen. The session id and the V3 flag in the
 * argument bundle pick the layout and the picker: the legacy path hosts a RatePicker view, while
 * the V3 path builds hour and minute PickerDialogFragment counters in child routers. Control runs
 * from onAttach through the session LiveData to onSessionChanged, which loads the rate and wires
 * the duration, fee and session observers. rateObserver then applies the rate and, on V3, sets up
 * the counters. Duration and fee live in RateViewModel, whose observers redraw the text, and
 * QuoteViewModel carries results back from the confirmation screen.
 */
package rate

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.Observer
import app.checkout.payment.QuoteViewModel
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.parkgenius.ParkGenius.R
import app.ui.PickerDialogFragment
import app.ui.dialog.CurrencyFormatter
import app.ui.toRateModel
import app.ui.toShortcutModel
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.rxkotlin.plusAssign
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import io.parking.core.ui.widgets.picker.shortcut.V3ShortcutPicker
import javax.inject.Inject
import kotlin.math.abs
import navigation.ScreenNavigator
import overlay.ConfigItem
import org.threeten.bp.Duration
import picker.PickerContracts
import ratepicker.Increment
import ratepicker.LogLevel
import ratepicker.RatePicker
import ratepicker.RateState
import ratepicker.ShortcutEvents
import app.session.active.ActiveSessionViewModel
import app.settings.AppSettings
import tracking.ScreenTracker
import app.ui.PaymentScreenController

class PaymentMethodController(args: Bundle) : PaymentScreenController(args) {
    companion object {
        /**
         * Stores the session id and the V3 flag under the keys that every other method reads back
         * from args, and sets the target controller that applyRate and onSessionChanged later cast
         * to CloseListener when extension is not possible.
         */
        fun <T> newInstance(sessionId: Long, target: T, useV3RatePicker: Boolean): PaymentMethodController where T : Controller? {
            val args = Bundle()
            args.putLong("sessionId", sessionId)
            args.putBoolean("IS_APP_USING_V3_RATEPICKER", useV3RatePicker)
            return PaymentMethodController(args).apply {
                targetController = target
            }
        }
    }

    /**
     * Implemented by the target controller, which is told to close when the zone disallows
     * extensions or the rate reports the zone closed.
     */
    interface CloseListener {
        fun close()
    }

    @Inject lateinit var mainNavigationEventHandler: ScreenNavigator
    @Inject lateinit var viewModel: RateViewModel
    @Inject lateinit var activeSessionViewModel: ActiveSessionViewModel
    @Inject lateinit var confirmPaymentSharedViewModel: QuoteViewModel
    @Inject lateinit var sharedPreferences: SharedPreferences
    /**
     * Assigned only in setupCounters, which runs on the V3 path after a rate loads. updateCounters
     * and updateDisplayedDuration read these fields, so they must not run before a rate has
     * arrived.
     */
    private lateinit var minutesCounterController : PickerDialogFragment
    private lateinit var hoursCounterController : PickerDialogFragment

    override fun getScreenName(): String = "add_time"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // The V3 flag is fixed for the controller's life, so the layout chosen here decides which
        // view ids and view types exist for every later findViewById.
        val layoutId = if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            R.layout.v3_ratepicker_view_add_time
        } else {
            R.layout.view_add_time
        }
        return inflater.inflate(layoutId, container, false)
    }

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        // The view model must know the session before onAttach asks it for the session and its
        // rate.
        viewModel.setSessionId(args.getLong("sessionId"))
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
        // Makes the same call used after cancel, payment success and zone closure.
        registerRouterListener()
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        clearLoadingClick(view)
        val parkButton = view.findViewById<LoadingButton>(R.id.parkButton)
        parkButton?.visibility = View.GONE
        // Only the legacy layout gets a RatePicker, added as the first child of the ratePicker
        // frame; bindControls and applyRate later find it through children.first().
        if (!args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            view.findViewById<FrameLayout>(R.id.ratePicker)
                    .addView(RatePicker(view.context).apply { setLogLevel(LogLevel.VERBOSE) })
        }

        viewModel.fetchSettings().reObserve(this, sessionResultObserver)
        // Every further step (rate loading, observers, control binding) waits until a session
        // value arrives here.
        viewModel.sessionLive.observe(this) { session: Session?  -> onSessionChanged(view,session) }
    }

    private fun clearLoadingClick(view: View) {
        view.findViewById<FrameLayout>(R.id.loadingOverlay)
                .setOnClickListener(null)
    }

    /**
     * Duration is in minutes, as the comparison with Duration.ofDays(1).toMinutes() (1440) shows.
     * A null value is ignored, so the text keeps its last state.
     */
    private val durationObserver = Observer<Long> { duration ->
        if (duration == null) return@Observer
        if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            view ?.findViewById<TextView>(R.id.durationTextFor)
                    ?.apply {
                        text = activity?.resources
                            ?.getString(R.string.park_duration_for,
                                        CurrencyFormatter.formatDuration(duration, activity!!, true))
                    }
        } else {
            view ?.findViewById<TextView>(R.id.durationTextFor)
                    ?.apply {
                        // On the legacy layout, a duration of a day or more, for example 1500
                        // minutes, shows the park_until text with an empty argument, trimmed,
                        // instead of a formatted length.
                        text = if (duration >= Duration.ofDays(1).toMinutes()) {
                            activity?.getString(R.string.park_until, "")?.trim()
                        } else {
                            CurrencyFormatter.formatDuration(duration!!, activity!!, false)
                        }
                    }
        }
        val shortcutPicker = if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            view ?.findViewById<V3ShortcutPicker>(R.id.v3ratePickerShortcutPicker)
        } else {
            view ?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
        }

        view ?.findViewById<TextView>(R.id.durationTextUntil)
                ?.apply {
                    // The end time is worked out from the loaded rate's creation time and time
                    // zone; until a rate is present the text is cleared.
                    val rateResource = viewModel.rateLive.value
                    val rate = rateResource?.data
                    text = if (rate != null) {
                        CurrencyFormatter.formatUntil(activity!!, duration, rate.createdAt, rate.timezone)
                    } else {
                        null
                    }
                }

        shortcutPicker?.setDuration(duration)
    }

    /**
     * The fee is formatted in the currency of the current rate, so the text stays empty until a
     * rate with a currency has loaded, yet the view is made visible on every emission.
     */
    private val feeObserver = Observer<Float> { fee ->
        view ?.findViewById<TextView>(R.id.feeText)
                ?.apply {
                    text = if (fee != null) {
                        viewModel.rateLive.value
                            ?.data
                            ?.currency
                            ?.let { currency ->
                                CurrencyFormatter.formatFee(fee!!, currency, activity!!)
                            }
                    } else {
                        null
                    }
                }
        view ?.findViewById<TextView>(R.id.feeText)
                ?.visibility = View.VISIBLE
    }

    /**
     * Keeps the hour and minute counters inside the rate's limits and turns the selection into a
     * duration and fee. Example: maxDuration 150, minDuration 0, first block increment 15, 2 hours
     * and 30 minutes selected. Hours range 0..2; minutes range max(15-120, 0)..min(150-120, 60),
     * that is 0..30; duration 150.
     */
    private fun updateCounters(rate: Rate) {
        val minutesSelected = minutesCounterController.getCurrentValue().value ?: 0
        val hoursSelected = hoursCounterController.getCurrentValue().value ?: 0

        val maxMinutes = rate.maxDuration.toInt()
        // A zero minimum falls back to the first block's increment, or to 0 when the rate has no
        // blocks.
        val minMinutes = if (rate.minDuration == 0L) {
            rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()?.increment ?: 0
        } else {
            rate.minDuration.toInt()
        }

        val maxHours = maxMinutes / 60
        val minHours = minMinutes / 60

        hoursCounterController.setRange(minHours, maxHours)

        val minMinutesAdjustedHour =  minMinutes - hoursSelected * 60
        val maxMinutesAdjustedHour =  maxMinutes - hoursSelected * 60
        // The minute minimum applies only while no hour is selected, since any full hour already
        // exceeds the minimum.
        minutesCounterController.setCheckMinimum(hoursSelected == 0)

        minutesCounterController.setRange(
            if(minMinutesAdjustedHour < 0){0}else{minMinutesAdjustedHour},
            if(maxMinutesAdjustedHour >= 60){60}else{maxMinutesAdjustedHour}
        )
        // The duration is clamped to 0..maxMinutes, so a counter briefly left out of range cannot
        // push the duration past the rate's maximum.
        val duration = (minutesSelected + (hoursSelected * 60))
            .coerceIn(0, maxMinutes).toLong()
        val block = rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()
        // Without a block the view model is not updated at all. With one, Long division makes the
        // fee grow in whole increments: 50 minutes at a 15-minute increment gives 3 times
        // parkingFee.
        if (block != null) {
            // The fee is charged per started block increment
            updateDisplayedDuration(duration, duration / block.increment * block.parkingFee)
        }
    }

    /**
     * Pushes duration and fee to the view model, then splits the minutes back into counter values,
     * for example 135 into 2 hours and 15 minutes.
     */
    private fun updateDisplayedDuration(time: Long, fee: Float) {
        viewModel.setDuration(time)
        viewModel.setParkingFee(fee)
        val minute = (time % 60).toInt()
        val hour = (time / 60).toInt()

        minutesCounterController.let{
            // Counter values are written only when they differ, because each write triggers the
            // observers set in setupCounters, which call updateCounters and come back here. The
            // equality check ends that loop once both counters match.
            if(it.getCurrentValue().value != minute){
                it.getCurrentValue().value = minute
            }
        }
        hoursCounterController.let{
            if(it.getCurrentValue().value != hour){
                it.getCurrentValue().value = hour
            }
        }
        view?.findViewById<V3ShortcutPicker>(R.id.v3ratePickerShortcutPicker)?.setDuration(time)
    }

    /**
     * Runs on every successful V3 rate load, replacing both counters and their child router roots
     * with new ones for the new rate.
     */
    private fun setupCounters(rate: Rate){
        view?.findViewById<View>(R.id.maxTimeReached)?.setOnClickListener { hideOnClick(it) }
        val hoursHolder = view?.findViewById<FrameLayout>(R.id.hoursCounter) as ViewGroup
        val minutesHolder = view?.findViewById<FrameLayout>(R.id.minutesCounter) as ViewGroup
        val hoursChildRouter = getChildRouter(hoursHolder).setPopsLastView(true)
        val minutesChildRouter = getChildRouter(minutesHolder).setPopsLastView(true)
        // Hours start with a second argument of 1 and bounds 0 and maxDuration/60. Minutes use the
        // first block's increment (0 when there is none) and bounds 0 and 60. Both labels come
        // from plurals read at counts 23 and 59.
        hoursCounterController = PickerDialogFragment.create(
            resources?.getQuantityString(R.plurals.hrStr, 23) ?: "",
            1,
            0,
            rate.maxDuration.toInt() / 60
        )
        minutesCounterController = PickerDialogFragment.create(
            resources?.getQuantityString(R.plurals.minuteStr, 59) ?: "",
            rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()?.increment ?: 0,
            0,
            60
        )
        hoursChildRouter.setRoot(RouterTransaction.with(hoursCounterController))
        minutesChildRouter.setRoot(RouterTransaction.with(minutesCounterController))

        minutesCounterController.getCurrentValue().observe(this){
            updateCounters(rate)
        }
        hoursCounterController.getCurrentValue().observe(this){
            updateCounters(rate)
        }
        // Reaching a counter's highest value shows the maximum-time banner only when the whole
        // duration equals maxDuration.
        minutesCounterController.getHighestSelected().observe(this){
            showMaxTimeIfReached(rate.maxDuration)
        }
        hoursCounterController.getHighestSelected().observe(this){
            showMaxTimeIfReached(rate.maxDuration)
        }
        // A negative decrement on the minutes counter while at least one hour is selected is taken
        // off the current duration. Example: 120 minutes, decrement -15, increment 15: the
        // duration becomes 105 and the fee 7 times parkingFee.
        minutesCounterController.getDecrementedValue().observe(this){ decrement ->
            val updatedHour = hoursCounterController.getCurrentValue().value ?: 0
            if (updatedHour > 0 && decrement < 0){
                viewModel.durationLive.value?.let{ duration ->
                    val currentDuration = duration - abs(decrement)
                    val block = rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()
                    if (block != null) {
                        updateDisplayedDuration(currentDuration, currentDuration / block.increment * block.parkingFee)
                    }
                }
            }

        }
    }

    /**
     * Called on every session update from onSessionUpdated, so listeners are set again and click
     * subscriptions are added to disposables each time.
     */
    private fun bindControls(view: View){
        val shortcutPicker = if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            view.findViewById<V3ShortcutPicker>(R.id.v3ratePickerShortcutPicker)
        } else {
            view.findViewById<ShortcutPicker>(R.id.shortcutPicker)
        }
        if (!args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            (view.findViewById<FrameLayout>(R.id.ratePicker)
                ?.children
                ?.first() as? RatePicker)
                ?.setListener(object : RatePicker.Listener {
                    // The legacy picker hands over ready-made duration and fee values, so no
                    // calculation is done here.
                    override fun onIncrementChanged(increment: Increment) {
                        viewModel.setDuration(increment.duration)
                        viewModel.setParkingFee(increment.parkingFee)
                        analytics.track("extend_session_picker_change")
                    }

                    // The legacy picker's maximum shows a config message, while the V3 counters
                    // use the maxTimeReached banner instead.
                    override fun onMaxReached(increment: Increment) {
                        applyConfigs( ConfigItem.fromMessage(resources?.getString(R.string.max_duration_reached) ?: ""))
                    }

                    override fun onMinReached(increment: Increment) {
                        println("We hit our min: $increment")
                    }

                    override fun onShortcutReached(shortcut: ShortcutEvents.Shortcut) {
                        println("We hit a shortcut: $shortcut")
                    }

                    override fun onReset() {}
                })
        }
        shortcutPicker.setListener(object : PickerContracts.AmountPickerListener<Rate.Shortcut> {
            override fun onItemSelected(item: Rate.Shortcut) {
                viewModel.applyShortcut(item)
                analytics.track("extend_session_shortcut_pill", bundleOf(
                    "shortcut_description" to item.description,
                    "shortcut_label" to item.label,
                    "shortcut_name" to item.name,
                    "shortcut_duration" to item.duration
                ))
                // On V3 the shortcut is copied into the counters and the view model; on the legacy
                // layout the RatePicker takes the shortcut and reports back through
                // onIncrementChanged.
                if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
                    updateDisplayedDuration(item.duration, item.parkingFee)
                } else {
                    (view.findViewById<FrameLayout>(R.id.ratePicker)
                        ?.children
                        ?.first() as? RatePicker)
                        ?.setShortcut(item.toShortcutModel())
                }
            }

            override fun onNothingSelected() {}
        })

        disposables += view.findViewById<Button>(R.id.buttonCancel).clicks().subscribe {
            registerRouterListener()
            // Only the V3 layout navigates back here; both layouts make the router listener call
            // first.
            if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
                navigateBack()
            }
        }
        disposables += view.findViewById<Button>(R.id.buttonConfirm).clicks().subscribe {
            analytics.track("extend_session_pay")
            // Each confirm click starts a new quote request and observes its resource. Loading
            // swaps the button for a progress bar; success and error swap them back.
            viewModel.requestQuote().observe(this) { quoteResource ->
                when (quoteResource?.status) {
                    Status.SUCCESS -> {
                        quoteResource.data?.let { extendQuote ->
                            analytics.track("extend_session_confirm")
                            // The screen tag is set before observing the shared result, so
                            // paymentStatusObserver can tell results for this screen apart from
                            // those for other screens.
                            confirmPaymentSharedViewModel.screen = QuoteViewModel.QuoteScreen.ADD_TIME_SCREEN
                            confirmPaymentSharedViewModel.result.reObserve(this, paymentStatusObserver)
                            mainNavigationEventHandler.pushConfirmPayment(
                                router,
                                extendQuote.id,
                                viewModel.sessionIdLive.value,
                                zoneName = viewModel.sessionLive.value?.zone?.name ?: "",
                                zoneNumber = viewModel.sessionLive.value?.zone?.number ?: "",
                                spaceOrLPN = viewModel.sessionLive.value?.space?.number
                                    ?: viewModel.sessionLive.value?.vehicle?.licensePlateNumber
                                    ?: "",
                                locationType = viewModel.getSourceLabel(activity!!)
                            )
                        }
                        view.findViewById<ProgressBar>(R.id.paymentProgress).visibility = View.INVISIBLE
                        view.findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                    }
                    Status.ERROR -> {
                        view.findViewById<ProgressBar>(R.id.paymentProgress).visibility = View.INVISIBLE
                        view.findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                        analytics.track("extend_session_pay_error")
                        quoteResource.message?.let { error: String -> showQuoteError(error) }
                    }
                    Status.LOADING -> {
                        view.findViewById<Button>(R.id.buttonConfirm).visibility = View.INVISIBLE
                        view.findViewById<ProgressBar>(R.id.paymentProgress).visibility = View.VISIBLE
                    }
                    null -> {}
                }
            }
        }
    }

    /**
     * Null results are ignored. Only results tagged for this screen reach reset, so results for
     * other screens stay in the shared model.
     */
    private val paymentStatusObserver = Observer<QuoteViewModel.QuoteResult> {
        if(it != null) {
            // Results meant for other screens are left untouched
            if (confirmPaymentSharedViewModel.screen != QuoteViewModel.QuoteScreen.ADD_TIME_SCREEN) return@Observer
            when (it) {
                QuoteViewModel.QuoteResult.SUCCESS -> {
                    registerRouterListener()
                }
                // An expired quote keeps the old quote in the view model, covers the content with
                // the loading overlay and reloads the rate; rateObserver then restores the
                // content.
                QuoteViewModel.QuoteResult.QUOTE_EXPIRED -> {
                    viewModel.setQuote(confirmPaymentSharedViewModel.quote)
                    setLoadingState(true, View.INVISIBLE, View.GONE)
                    viewModel.loadRateForSession(args.getLong("sessionId")).reObserve(this, rateObserver)
                }
                else -> {}
            }
            confirmPaymentSharedViewModel.reset()
        }
    }

    /**
     * The overlay fades to opaque while loading and to transparent otherwise; the content and
     * refresh container visibilities are passed in by the caller.
     */
    private fun setLoadingState(isLoading: Boolean, contentVisibility: Int, refreshButtonVisibility: Int){
        if (isLoading) {
            animateLoadingOverlay(1f)
        } else {
            animateLoadingOverlay(0f)
        }
        view?.findViewById<LinearLayout>(R.id.durationEntryContent)?.visibility = contentVisibility
        view?.findViewById<LinearLayout>(R.id.durationEntryFooter)?.visibility = contentVisibility
        // The detail container is a RelativeLayout in the V3 layout and a ConstraintLayout in the
        // legacy one, so the looked-up type must follow the flag.
        if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")){
            view?.findViewById<RelativeLayout>(R.id.durationEntryDetailContainer)?.visibility = contentVisibility
        } else {
            view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility = contentVisibility
        }
        view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility = refreshButtonVisibility
    }

    private fun bindRefreshButton() {
        view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)
            ?.setOnClickListener{ onRefreshClicked(it) }
    }

    /**
     * Decides from the rate whether the screen closes, offers shortcuts only, or shows the full
     * picker.
     */
    private fun applyRate(rate: Rate) {
        val shortcutPicker = if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            view ?.findViewById<V3ShortcutPicker>(R.id.v3ratePickerShortcutPicker)
        } else {
            view ?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
        }
        shortcutPicker?.setItems(rate.shortcuts)

        // A closed zone tells the target controller to close instead of showing any picker.
        if (!rate.isOpen) {
            (targetController as? CloseListener)?.close()
            registerRouterListener()
        } else if (rate.isShortcutsOnly) {
            view?.findViewById<FrameLayout>(R.id.ratePicker)?.visibility = View.GONE
            shortcutPicker?.adapter?.select(rate.shortcuts!![0])
            viewModel.applyShortcut(rate.shortcuts!![0])
            setLoadingState(false, View.VISIBLE, View.GONE)
        } else {
            try {
                if(!args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
                    (view?.findViewById<FrameLayout>(R.id.ratePicker)
                        ?.children
                        ?.first() as? RatePicker)
                        ?.setRateState(RateState(rate.toRateModel(), null))

                    view?.findViewById<FrameLayout>(R.id.ratePicker)?.visibility = View.VISIBLE
                    view?.findViewById<FrameLayout>(R.id.ratePicker)?.alpha = 1f
                }
                setLoadingState(false, View.VISIBLE, View.GONE)
                viewModel.updateQuote()
            } catch (ex: Exception) {
                showErrorMessage(R.string.error_rates)
                registerRouterListener()
            }
        }
    }

    /**
     * On success the rate is first posted to the view model, so duration and fee observers can
     * read rateLive while applyRate and setupCounters run. On error the content is hidden and the
     * refresh button shown.
     */
    private val rateObserver = Observer<Resource<Rate>> { rateResource ->
        when (rateResource.status) {
            Status.SUCCESS -> {
                rateResource.data?.let { rate ->
                    viewModel.postRate(rateResource)
                    applyRate(rate)
                    if(args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
                        setupCounters(rate)
                    }
                }
            }

            Status.ERROR -> {
                setLoadingState(false, View.INVISIBLE, View.VISIBLE)
                bindRefreshButton()
            }

            Status.LOADING -> {}
        }
    }

    /**
     * Only a successful settings load sets the source override, using the location phrase, which
     * may be null.
     */
    private val sessionResultObserver = Observer<Resource<AppSettings>> { sessionResult ->
        when (sessionResult.status) {
            Status.SUCCESS -> viewModel.setSourceOverride(sessionResult.data?.locationPhrase)
            Status.ERROR -> {}
            Status.LOADING -> {}
        }
    }

    /**
     * Maps the quote error type to its error string; an unknown type shows no message.
     */
    private fun showQuoteError(error: String) {
        if (error == QuoteService.QuoteErrorType.INVALID_SESSION.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
        } else if (error == QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
        } else if (error == QuoteService.QuoteErrorType.BAD_REQUEST.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
        } else if (error == QuoteService.QuoteErrorType.ZONE_CLOSED.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
        } else if (error == QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
        } else if (error == QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
        } else if (error == QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
        } else if (error == QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
        } else if (error == QuoteService.QuoteErrorType.NOT_FOUND.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
        } else if (error == QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
        } else if (error == QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
        } else if (error == QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
        } else if (error == QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType) {
            showErrorMessage(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
        }
    }

    private fun onSessionChanged(view: View, session: Session?) {
        // A session whose zone has extensions disabled closes the flow. A null session does
        // nothing, and leaves the screen waiting for the next value.
        if (session != null && !session.zone.settings.extensionsEnabled) {
            (targetController as? CloseListener)?.close()
            registerRouterListener()
        } else if (session != null) {
            viewModel.loadRateForSession(args.getLong("sessionId")).reObserve(this, rateObserver)
            viewModel.durationLive.reObserve(this, durationObserver)
            viewModel.parkingFeeLive.reObserve(this, feeObserver)
            // The session is observed again with a handler that binds the controls on each later
            // update.
            viewModel.sessionLive.reObserve(this, Observer<Session?> { session1 -> onSessionUpdated(view,session1) })
        }
    }

    private fun showMaxTimeIfReached(time: Long) {
        // The banner shows only when the current duration (0 when unset) equals the given maximum
        // exactly, so reaching the top of one counter alone does not show it.
        if ((viewModel.durationLive.value ?: 0L) != time) {
            return
        }

        val maxTimeReached = view?.findViewById<View>(R.id.maxTimeReached)
        if (maxTimeReached != null) {
            maxTimeReached.visibility = View.VISIBLE
            // postDelayed takes milliseconds, so the banner hides itself after
            // ConfigItem.DEFAULT_DURATION ms.
            maxTimeReached.postDelayed({ maxTimeReached.visibility = View.GONE }, ConfigItem.DEFAULT_DURATION)
        }
    }

    private fun onRefreshClicked(view: View){
        // Covers the content with the loading overlay and reloads the rate, so rateObserver either
        // restores the content or shows the refresh button again.
        setLoadingState(true, View.INVISIBLE, View.GONE)
        viewModel.loadRateForSession(args.getLong("sessionId")).reObserve(this, rateObserver)
    }

    private fun onSessionUpdated(view: View, session: Session?) {
        bindControls(view)
    }

    /**
     * The fade takes 250 ms; an overlay already at the target alpha does not visibly change.
     */
    private fun animateLoadingOverlay(alpha: Float) {
        view?.findViewById<View>(R.id.loadingOverlay)?.animate()
                ?.alpha(alpha)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setDuration(250)
                ?.start()
    }

    private fun hideOnClick(view: View) {
        view.visibility = View.GONE
    }
}
