/*
 * Shows a screen that lets a parker extend a running session by choosing extra time, then sends
 * them on to confirm payment. The session id passed to newInstance reaches the view model in
 * onActivityCreated, and sessionLive drives the flow. If the zone allows extensions, the fragment
 * loads the rate, starts watching duration and fee, and wires up the pickers. The rate then picks
 * one of three paths: a closed zone, a shortcut-only picker, or the full rate picker. On Confirm
 * it requests a quote, opens ControllerActivity with that quote, and the shared QuoteViewModel's
 * result either dismisses the screen or reloads the rate when the quote has expired.
 */
package rate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.core.os.bundleOf
import com.parkgenius.ParkGenius.R
import extensions.addDisposable
import extensions.throttledClicks
import app.ui.dialog.CurrencyFormatter
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.reObserve
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import javax.inject.Inject
import app.ui.toRateModel
import app.ui.toShortcutModel
import navigation.ScreenNavigator
import overlay.ConfigItem
import overlay.LoadingOverlay
import org.threeten.bp.Duration
import app.checkout.payment.QuoteViewModel
import picker.PickerContracts
import ratepicker.Increment
import ratepicker.LogLevel
import ratepicker.RateModel
import ratepicker.RatePickerView
import ratepicker.RateState
import app.ui.BaseController

/**
 * Keeps no state of its own beyond the arguments bundle. Session, rate, duration, fee and quote
 * all live in the injected view models, and most handlers read them back from there.
 */
class AddTimeFragment : BaseController() {

    /**
     * Key under which BaseController identifies this controller.
     */
    override val controllerKey = "add_time"

    @Inject lateinit var screenNavigator: ScreenNavigator
    @Inject lateinit var viewModel: RateViewModel
    /**
     * Its screen, result and quote fields carry the confirmation outcome back from the launched
     * checkout to onConfirmStepChanged.
     */
    @Inject lateinit var confirmPaymentSharedViewModel: QuoteViewModel

    /**
     * These observers are fields, so every reObserve call for the same stream receives the same
     * Observer instance rather than a new lambda.
     */
    private val confirmStepObserver: Observer<QuoteViewModel.QuoteResult> =
        Observer { onConfirmStepChanged(it) }

    private val durationObserver: Observer<Long?> =
        Observer { updateDurationTexts(it) }

    private val feeObserver: Observer<Float> =
        Observer { updateFee(it) }

    private val rateObserver: Observer<Resource<Rate>> =
        Observer<Resource<Rate>> { onRateResult(it) }

    /**
     * The session value itself is ignored: onSessionReady only needs the view, and it does nothing
     * once the view is gone.
     */
    private val sessionReadyObserver: Observer<Session?> =
        Observer { session -> view?.let { onSessionReady(it, session) } }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val args = arguments
        if (args != null) {
            // getLong yields 0 when the key is absent, so a fragment built without newInstance
            // still passes 0 as the session id.
            val sessionId = args.getLong("KEY_SESSION_ID")
            viewModel.setSessionId(sessionId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedViewState: Bundle?): View? {
        return inflater.inflate(R.layout.view_add_time,container, false)
    }

    /**
     * Any pause removes this fragment through the tagged lookup in dismissFragment, so the screen
     * is never restored after the host goes to the background.
     */
    override fun onPause() {
        super.onPause()
        dismissFragment()
    }

    override fun onViewCreated(view: View, savedViewState: Bundle?) {
        super.onViewCreated(view, savedViewState)

        disableCardClick(view)
        val button = view.findViewById<LoadingButton>(R.id.parkButton)
        // This is an extend-only screen, so the park button in the shared layout stays hidden.
        button?.visibility = View.GONE

        // The rate picker is added in code as the only child of ratePickerContainer. setupControls
        // and bindRate find it again as that container's first child, so nothing else may be added
        // there first.
        val newPicker = RatePickerView(view.context)
        newPicker.setLogLevel(LogLevel.VERBOSE)
        view.findViewById<FrameLayout>(R.id.ratePickerContainer).addView(newPicker)

        // Everything else waits on the first session emission; see onSessionChanged.
        viewModel.sessionLive.observe(viewLifecycleOwner, Observer { onSessionChanged(view, it) })
    }

    /**
     * Fades the loading overlay from its current alpha to endAlpha over 250 ms. The view is never
     * hidden, only made transparent.
     */
    private fun setOverlayAlpha(endAlpha: Float) {
        view?.findViewById<View>(R.id.loadingOverlay)?.apply {
            animate()
                .alpha(endAlpha)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(250)
                .start()
        }
    }

    /**
     * If the container's first child is not a RatePickerView, the cast yields null and no
     * rate-picker listener is bound, but the shortcut and button wiring below still runs.
     */
    private fun setupControls(view: View) {
        view.findViewById<FrameLayout>(R.id.ratePickerContainer)
            ?.children?.firstOrNull()
            .let { it as? RatePickerView }
            ?.setListener(object : RatePickerView.Listener {
                override fun onIncrement(increment: Increment) {
                    // Each picker step pushes both its minutes and its fee into the view model, so
                    // duration and price move together.
                    viewModel.setDuration(increment.minutes)
                    viewModel.setParkingFee(increment.fee)
                    analytics.track("extend_session_picker_change")
                }

                override fun onMinReached(increment: Increment) {
                    println("We hit our min: $increment")
                }

                override fun onMaxReached(increment: Increment) {
                    val message = resources.getString(R.string.max_duration_reached)
                    // Reaching the upper limit shows a notification instead of silently ignoring
                    // further increments.
                    enqueueNotifications(ConfigItem.fromMessage(message))
                }

                override fun onShortcutReached(shortcut: RateModel.ShortcutData) {
                    println("We hit a shortcut: $shortcut")
                }

                override fun onCancelled() {
                }
            })

        view.findViewById<ShortcutPicker>(R.id.shortcutPicker).setListener(object : PickerContracts.AmountPickerListener<Rate.Shortcut> {

            override fun onItemSelected(item: Rate.Shortcut) {
                // The view model applies the shortcut first; the picker is updated only afterwards
                // to mirror it.
                viewModel.applyShortcut(item)
                analytics.track("extend_session_shortcut_pill", bundleOf(
                        "shortcut_description" to item.description,
                        "shortcut_label" to item.label,
                        "shortcut_name" to item.name,
                        "shortcut_duration" to item.duration))
                val rateData = viewModel.rateLive.value?.data
                // In shortcut-only mode bindRate hides the rate picker, so the selection is
                // mirrored only when a full rate is loaded. If no rate is loaded yet, no mirroring
                // happens either.
                if (rateData != null && !rateData.isShortcutsOnly) {
                    view.findViewById<FrameLayout>(R.id.ratePickerContainer)?.children?.firstOrNull().let { it as? RatePickerView }
                        ?.selectShortcut(item.toShortcutModel())
                }
            }

            override fun onNothingSelected() {
            }
        })

        // throttledClicks drops rapid repeat taps, so one tap does not request several quotes. The
        // subscriptions go into subscriptions.
        subscriptions.addDisposable(view.findViewById<Button>(R.id.buttonCancel).throttledClicks().subscribe { onCancelClicked() })
        subscriptions.addDisposable(view.findViewById<Button>(R.id.buttonConfirm).throttledClicks().subscribe { onConfirmClicked(view) })
    }

    private fun onCancelClicked() {
        dismissFragment()
    }

    private fun onConfirmClicked(view: View) {
        analytics.track("extend_session_pay")
        // Each tap observes a fresh LiveData from requestQuote, and its statuses feed
        // onPaymentStatusChanged.
        viewModel.requestQuote().observe(viewLifecycleOwner, Observer {
            onPaymentStatusChanged(view, it)
        })
    }

    private fun onPaymentStatusChanged(view: View, quote: Resource<Quote>?) {
        // A null resource falls into the empty else branch and changes nothing.
        when (quote?.status) {
            Status.SUCCESS -> {
                // A SUCCESS with no data still restores the buttons below but does not navigate.
                quote?.data?.let { resource ->
                    analytics.track("extend_session_confirm")
                    // The screen tag must be set before the result is observed, because
                    // onConfirmStepChanged ignores any result whose screen is not ADD_TIME_SCREEN.
                    confirmPaymentSharedViewModel.screen = QuoteViewModel.QuoteScreen.ADD_TIME_SCREEN
                    confirmPaymentSharedViewModel.result.reObserve(this, confirmStepObserver)
                    val args = Bundle()
                    args.putLong("QUOTE_ID", resource.id)
                    // Missing session values fall back to 0 for the id and to empty strings for
                    // the zone fields.
                    val sessionId = viewModel.sessionIdLive.value ?: 0L
                    args.putLong("SESSION_ID", sessionId)
                    val session = viewModel.sessionLive.value
                    args.putString("ZONE_NUMBER", session?.zone?.number ?: "")
                    args.putString("ZONE_NAME", session?.zone?.name ?: "")
                    // The space number wins; the plate is used only when there is no space, and ""
                    // only when both are missing.
                    val spaceOrLpn =
                            session?.space?.number ?: session?.vehicle?.licensePlateNumber ?: ""
                    args.putString("SPACE_OR_LPN", spaceOrLpn)
                    // The quote details travel as a nested bundle under ADD_TIME_BUNDLE_KEY, with
                    // CONTROLLER_KEY choosing the add-time controller.
                    this@AddTimeFragment.startActivity(Intent(activity, ControllerActivity::class.java)
                        .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerType.ADD_TIME_CONTROLLER)
                        .putExtra("ADD_TIME_BUNDLE_KEY", args))
                }
                // Confirm and the progress bar swap visibility: LOADING shows the spinner, and
                // SUCCESS or ERROR bring the button back.
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                view.findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
            }
            Status.ERROR -> {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                view.findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                analytics.track("extend_session_pay_error")
                quote?.message?.let { showQuoteError(it) }
            }
            Status.LOADING -> {
                view.findViewById<Button>(R.id.buttonConfirm).visibility = View.INVISIBLE
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
            else -> {
            }
        }

    }

    /**
     * Null results and results tagged for another screen return early and leave the shared model
     * untouched.
     */
    private fun onConfirmStepChanged(result: QuoteViewModel.QuoteResult?) {
        if (result == null) {
            return
        }
        if (confirmPaymentSharedViewModel.screen != QuoteViewModel.QuoteScreen.ADD_TIME_SCREEN) {
            return
        }
        when (result) {
            QuoteViewModel.QuoteResult.SUCCESS -> {
                dismissFragment()
            }
            QuoteViewModel.QuoteResult.QUOTE_EXPIRED -> {
                // An expired quote goes back to the view model, the loading state is shown, and
                // the rate is fetched again. The rate observer then rebinds the picker, which
                // calls updateQuote.
                viewModel.setQuote(confirmPaymentSharedViewModel.quote)
                setLoadingVisibility(true, View.INVISIBLE, View.GONE)
                arguments?.getLong("KEY_SESSION_ID")?.let {
                    viewModel.loadRateForSession(it).reObserve(this, rateObserver)
                }
            }
            else -> {
            }
        }
        // Runs for every handled result, including the empty else branch, so a consumed result is
        // not acted on twice.
        confirmPaymentSharedViewModel.reset()
    }


    private fun updateDurationTexts(duration: Long?) {
        if (duration == null) return
        view?.findViewById<TextView>(R.id.durationTextFor)?.apply {
            // Durations of a full day or more show the park-until label instead of a length. For
            // example, 90 minutes is formatted as a duration, while 1440 (ofDays(1) in minutes) or
            // more uses park_until with an empty argument, trimmed.
            text = if (duration >= Duration.ofDays(1L).toMinutes()) {
                activity?.getString(R.string.park_until, "")?.trim()
            } else {
                CurrencyFormatter.formatDuration(duration, activity as Context, false)
            }
        }
        view?.findViewById<TextView>(R.id.durationTextUntil)?.apply {
            // The until-time needs the rate's creation time and timezone; with no rate loaded, the
            // text is cleared.
            val rate = viewModel.rateLive.value?.data
            text = if (rate != null) CurrencyFormatter.formatUntil(
                    activity as Context,
                    duration,
                    rate.createdAt,
                    rate.timezone
            ) else null
        }
        // Lets the shortcut picker reflect the current duration.
        view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.setDuration(duration)
    }

    private fun updateFee(fee: Float?) {
        view?.findViewById<TextView>(R.id.feeText)?.apply {
            // The text is cleared when the fee is null, and also when no rate currency is known.
            text = if (fee == null) null else viewModel.rateLive.value?.data?.currency?.let { CurrencyFormatter.formatFee(fee, it, activity as Context) }
        }
        // The fee row is made visible even when its text was cleared.
        view?.findViewById<TextView>(R.id.feeText)?.visibility = View.VISIBLE
    }

    private fun showQuoteError(message: String) {
        // Each known errorType string maps to its own errorString resource. A message that matches
        // none of them shows nothing, although the error was already tracked by the caller.
        when (message) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            }
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            }
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            }
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            }
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            }
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            }
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            }
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            }
            QuoteService.QuoteErrorType.NOT_FOUND.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            }
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            }
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            }
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            }
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> {
                showResourceMessage(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
            }
        }
    }

    private fun showExtensionFailure() {
        val message = resources.getString(R.string.extension_failure_message)
        val item = ConfigItem.fromMessage(message)
        val activity = activity
        // The overlay needs an activity, so a detached fragment shows no failure message.
        if (activity != null) {
            LoadingOverlay(activity).withConfigs(item).show()
        }
    }

    private fun onSessionChanged(view: View, session: Session?) {
        // Null session emissions are ignored.
        session?.let {
            // A zone with extensions switched off ends the screen before any rate is requested.
            if (!it.zone.settings.extensionsEnabled) {
                showExtensionFailure()
                dismissFragment()
            } else {
                // getLong never returns null, so this runs whenever arguments exist, using 0 if
                // the key is missing.
                arguments?.getLong("KEY_SESSION_ID")?.let {
                    viewModel.loadRateForSession(it).reObserve(this, rateObserver)
                    viewModel.durationLive.reObserve(this, durationObserver)
                    viewModel.parkingFeeLive.reObserve(this, feeObserver)
                    // From here on, every sessionLive emission runs setupControls once and rebinds
                    // the listeners.
                    viewModel.sessionLive.reObserve(this, sessionReadyObserver)
                }
            }
        }
    }

    /**
     * Called for each session emission after the first enabled one, so the listeners are rebound
     * on the current view every time.
     */
    private fun onSessionReady(view: View, session: Session?) {
        setupControls(view)
    }

    private fun onRateResult(resource: Resource<Rate>) {
        when (resource.status) {
            Status.SUCCESS -> {
                // LOADING and other statuses are ignored here, and the caller controls the loading
                // state.
                resource.data?.let { rate ->
                    viewModel.postRate(resource)
                    bindRate(rate)
                }
            }

            Status.ERROR -> {
                // On error the overlay fades and the details stay hidden while the refresh
                // container appears, and the refresh button is wired to retry.
                setLoadingVisibility(false, View.INVISIBLE, View.VISIBLE)
                bindRefreshButton()
            }

            else -> {
            }
        }
    }

    private fun dismissFragment() {
        // Only a fragment added under the tag ADD_TIME_FRAGMENT is removed; otherwise nothing
        // happens. commit is asynchronous, so removal follows later.
        val fragmentManager = activity?.supportFragmentManager
        val fragment =
            activity?.supportFragmentManager?.findFragmentByTag("ADD_TIME_FRAGMENT")
        if (fragmentManager != null && fragment != null) {
            val transaction = fragmentManager.beginTransaction()
            transaction.remove(fragment)
            transaction.commit()
        }
    }

    private fun disableCardClick(view: View) {
        // Clears any click listener on the card container.
        view.findViewById<FrameLayout>(R.id.cardLayout).setOnClickListener(null)
    }

    private fun bindRate(rate: Rate) {
        // Shortcuts are handed to the picker before the open check, so they are set even when the
        // zone turns out to be closed.
        view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.apply {
            setItems(rate.shortcuts)
        }

        if (!rate.isOpen) {
            showExtensionFailure()
            dismissFragment()
        } else if (rate.isShortcutsOnly) {
            view?.findViewById<FrameLayout>(R.id.ratePickerContainer)?.visibility = View.GONE
            // In shortcut-only mode the first shortcut is selected both in the picker and in the
            // view model, so a duration and fee exist without any user input.
            view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.adapter?.select(rate.shortcuts!![0])
            viewModel.applyShortcut(rate.shortcuts!![0])
            setLoadingVisibility(false, View.VISIBLE, View.GONE)
        } else {
            // Any exception while building or applying the rate model, or refreshing the quote,
            // shows the rates error and closes the screen.
            try {
                view?.findViewById<FrameLayout>(R.id.ratePickerContainer)?.children?.firstOrNull()
                    .let { it as? RatePickerView }
                    ?.setRateState(RateState(rate.toRateModel(), null))

                setLoadingVisibility(false, View.VISIBLE, View.GONE)
                // Once the picker has its state, the quote is refreshed for the current selection.
                viewModel.updateQuote()
                // The container is made visible and fully opaque, so it shows even after an
                // earlier shortcut-only rate had hidden it.
                view?.findViewById<FrameLayout>(R.id.ratePickerContainer)?.visibility = View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.ratePickerContainer)?.alpha = 1.0f
            } catch (e: Exception) {
                showResourceMessage(R.string.error_rates)
                dismissFragment()
            }
        }
    }

    private fun bindRefreshButton() {
        view?.apply {
            // Setting the listener again replaces the previous one, so repeated errors do not
            // stack handlers.
            findViewById<AlphaButton>(R.id.durationEntryRefreshButton)?.setOnClickListener {
                onRefreshClicked(
                    it
                )
            }
        }
    }

    private fun onRefreshClicked(view: View) {
        // The view argument is not used; a retry shows the loading state and reloads the rate,
        // whose result returns to onRateResult.
        setLoadingVisibility(true, View.INVISIBLE, View.GONE)
        arguments?.getLong("KEY_SESSION_ID")?.let {
            viewModel.loadRateForSession(it).reObserve(this, rateObserver)
        }
    }

    /**
     * detailsVisibility applies to the three detail containers and refreshVisibility to the refresh
     * container. Loading passes (true, INVISIBLE, GONE), an error passes (false, INVISIBLE,
     * VISIBLE) to reveal refresh, and a bound rate passes (false, VISIBLE, GONE).
     */
    private fun setLoadingVisibility(isLoading: Boolean, detailsVisibility: Int, refreshVisibility: Int) {
        // Loading fades the overlay in to full opacity, and every other call fades it out.
        if (isLoading) {
            setOverlayAlpha(1.0f)
        } else {
            setOverlayAlpha(0.0f)
        }
        view?.findViewById<LinearLayout>(R.id.durationDetails)?.visibility = detailsVisibility
        view?.findViewById<LinearLayout>(R.id.feeDetails)?.visibility = detailsVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility =
            detailsVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility =
            refreshVisibility
    }

    companion object {
        /**
         * Stores the id under KEY_SESSION_ID. onActivityCreated, onSessionChanged,
         * onConfirmStepChanged and onRefreshClicked all read it back from there.
         */
        fun newInstance(sessionId: Long): AddTimeFragment {
            val fragment = AddTimeFragment()
            val bundle = Bundle()
            bundle.putLong("KEY_SESSION_ID", sessionId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
