/*
 * Drives the duration-entry step of EntryFragment. It picks a scene layout from whether a space
 * was selected and whether the V3 rate picker flag is set, may build a legacy RatePickerView and
 * wait for its onReady before running the scene transition, and binds header, shortcut,
 * notification and duration controls in the scene's enter action. Legacy rates use a scrolling
 * RatePickerView; V3 rates use hour and minute counter controllers whose LiveData observers feed
 * syncCountersWithRate. Changes to the chosen length flow through setDurationAndFee or
 * refreshDurationLabels, which update currentDuration, the shortcut picker, the for/until labels
 * and the park button fee.
 */
package app.parking.entry

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import com.bluelinelabs.conductor.RouterTransaction
import com.parkgenius.ParkGenius.R
import app.styleable.ViewIds
import app.ui.PickerDialogFragment
import app.ui.toRateModel
import app.ui.toShortcutModel
import parking.reducer.RatePickerViewModel
import parking.reducer.EntryFragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import session.setupResetDialogs
import session.setupZoneNumber
import session.updateButtonFee
import app.ui.dialog.CurrencyFormatter
import io.parking.core.data.rate.Rate
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import io.parking.core.ui.widgets.picker.shortcut.V3ShortcutPicker
import overlay.ConfigItem
import zone.showNotifications
import picker.PickerContracts
import vehicle.PlateFormatter
import app.checkout.payment.QuoteViewModel
import ratepicker.Increment
import ratepicker.LogLevel
import ratepicker.RateModel
import ratepicker.RatePickerView
import ratepicker.RateState
import timber.log.Timber
import extensions.addDisposable
import extensions.throttledClicks
import extensions.transitionTo
import kotlin.math.abs

/**
 * Until a quote has been shown, this starts the full scene transition. Once showedQuote is set, it
 * only wires the park button, and the subscription goes into disposables so it is released with
 * the fragment's other subscriptions.
 */
fun EntryFragment.showEnterRateState(state: RatePickerViewModel.ViewState) {
    if (!state.showedQuote) {
        transitionIntoEnterDuration(state)
    } else {
        disposables.addDisposable(
            view?.findViewById<LoadingButton>(R.id.parkButton)
                ?.button
                ?.throttledClicks()
                ?.subscribe { onEnterRateParkClicked() }
        )
    }
}

/**
 * Clears the rate selection in the view model and removes the rate picker hint; it does the same
 * as onParkClicked.
 */
private fun EntryFragment.onEnterRateParkClicked() {
    viewModel.clearRateSelection()
    removeHintTag()
}

/**
 * Both layouts share the tag "ratePickerNotifTag", so removeHintTag hides whichever one was
 * applied.
 */
private fun EntryFragment.showRatePickerHint() {
    applyConfigs(
        if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            ConfigItem(layout = R.layout.v3_rate_picker_hint, tag = "ratePickerNotifTag")
        } else {
            ConfigItem(layout = R.layout.rate_picker_hint, tag = "ratePickerNotifTag")
        }
    )
}

/**
 * True only for a shortcuts-only rate whose list holds exactly one entry; a null shortcut list
 * gives false because null == 1 is false.
 */
private fun Rate.hasSingleShortcut(): Boolean =
        isShortcutsOnly && shortcuts?.size == 1

private fun EntryFragment.transitionIntoEnterRate(
    scene: Scene,
    state: RatePickerViewModel.ViewState,
    ratePickerView: RatePickerView?,
    transRes: Int
) {
    // The enter action runs when the scene is entered, before the transition animates, so every
    // view is bound while the new layout is still in its start state.
    scene.setEnterAction {
        enterRateSceneSetup(state, ratePickerView)
    }

    scene.transitionTo(
        activity, transRes,
        object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // After the animation the legacy picker animates in, the loader bar hides and the
                // zero-alpha controls fade in. The zone number is set a second time here, and the
                // !! throws if selectedZone is null.
                super.onTransitionEnd(transition)
                ratePickerView?.animateIn()
                view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.hide()
                fadeInRateControls()
                setupZoneNumber(state.selectedZone!!)
            }
        }
    )

}

private fun EntryFragment.enterRateSceneSetup(
    state: RatePickerViewModel.ViewState,
    ratePickerView: RatePickerView?
) {
    // The order matters: the shortcut picker and notifications are bound before the duration
    // controls, and handleRateState runs last because it may request a quote or set up the hint
    // and park button. state.rate!! throws if the rate is missing.
    setupZoneNumber(state.selectedZone!!)
    bindHeaderViews(state)
    setupResetDialogs()
    bindShortcutPicker(state)

    updateSpaceNotifications(state)
    bindRateState(state)
    // V3 uses the hour/minute counters; otherwise the prebuilt RatePickerView (null for
    // shortcuts-only rates) is placed into the ratePicker frame.
    if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
        applyRateIncrement(state)
    } else {
        attachRatePicker(ratePickerView)
    }

    handleRateState(state)
    setupShortcutListener(state, state.rate!!)
}

private fun EntryFragment.transitionIntoEnterDuration(state: RatePickerViewModel.ViewState) {
    var enterDurationLayoutId: Int
    var enterDurationTransitionRes: Int

    // Four layouts are possible: with no selected space the vehicle/plate scene is used, otherwise
    // the space scene, and the V3 flag below swaps each for its V3 variant along with the matching
    // transition.
    if (state.selectedSpace == null) {
        enterDurationLayoutId = R.layout.scene_enter_duration_vehicle
        enterDurationTransitionRes = R.transition.transition_enter_duration_plate_scene
    } else {
        enterDurationLayoutId = R.layout.scene_enter_duration_space
        enterDurationTransitionRes = R.transition.transition_enter_duration_space_scene
    }

    // V3 rate picker specific views
    if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {

        if (state.selectedSpace == null) {
            enterDurationLayoutId = R.layout.v3_ratepicker_scene_enter_duration_vehicle
            enterDurationTransitionRes = R.transition.transition_enter_duration_plate_scene_v3_ratepicker
        } else {
            enterDurationLayoutId = R.layout.v3_ratepicker_scene_enter_duration_space
            enterDurationTransitionRes = R.transition.transition_enter_duration_space_scene_v3_ratepicker
        }
    }

    val entrySceneHolder = view?.findViewById<ViewGroup>(R.id.sceneRoot)
    // Both !! operators throw if the fragment has no view or activity, so this must only run while
    // the fragment is attached.
    val enterDurationScene = Scene.getSceneForLayout(entrySceneHolder!!, enterDurationLayoutId, activity!!)
    val rate = state.rate!!
    // A rate with a picker first builds the RatePickerView and defers the transition to its
    // onReady; a shortcuts-only rate transitions right away with no picker.
    if (!rate.isShortcutsOnly) {
        createRatePicker(enterDurationScene, state, enterDurationTransitionRes)
    } else {
        transitionIntoEnterRate(enterDurationScene, state, null, enterDurationTransitionRes)
    }
}

private fun EntryFragment.createRatePicker(
    enterDurationScene: Scene,
    state: RatePickerViewModel.ViewState,
    transRes: Int
) {
    // Nothing happens if applicationContext is null, and the scene is then never entered.
    applicationContext?.let { ctx ->
        val ratePickerView = RatePickerView(ctx)
        ratePickerView.setLogLevel(LogLevel.VERBOSE)
        ratePickerView.setListener(object : RatePickerView.Listener {
            // The scene transition starts only once the picker reports it is ready. The other
            // callbacks do nothing here because attachRatePicker later replaces this listener.
            override fun onReady() =
                transitionIntoEnterRate(enterDurationScene, state, ratePickerView, transRes)

            override fun onInteraction() = super.onInteraction()
            override fun onShortcutSelected(shortcut: RateModel.ShortcutModel) = Unit

            override fun onIncrementChanged(increment: Increment) {
            }

            override fun onMinReached(increment: Increment) {
            }

            override fun onMaxReached(increment: Increment) {
            }
        })

        // If converting the rate to a RateModel throws, the error is logged with the zone number
        // and the rates error message is shown instead of setting a picker state.
        try {
            val rateModel = state.rate!!.toRateModel()
            ratePickerView.setRateState(RateState(rateModel, null))
        } catch (e: Exception) {
            Timber.e(
                e, RatePickerView::class.java.simpleName,
                "Unable to parse rate for zone %s", viewModel.getState().value!!.selectedZone?.number
            )
            showErrorMessage(R.string.error_rates)
        }
    }


}

private fun EntryFragment.bindHeaderViews(state: RatePickerViewModel.ViewState) {
    val zoneText = view?.findViewById<TextView>(R.id.zoneText)
    val zoneSubtitle = view?.findViewById<TextView>(R.id.zoneTitleTextView)

    // With a stored zone, the zone number, subtitle, divider and info button are all hidden,
    // though their text is still assigned below.
    if (viewModel.hasStoredZone()) {
        zoneText?.visibility = View.GONE
        zoneSubtitle?.visibility = View.GONE
        view?.findViewById<View>(R.id.zoneDivider)?.visibility = View.GONE
        view?.findViewById<ImageButton>(R.id.infoButton)?.visibility = View.GONE
    }

    view?.findViewById<TextView>(R.id.plateTitleTextView)?.text =
        activity?.getString(R.string.vehicle)
    view?.findViewById<TextView>(R.id.spaceTitleTextView)?.text =
        activity?.getString(R.string.space)
    zoneText?.text = state.selectedZone?.number
    view?.findViewById<TextView>(R.id.spaceTextView)?.text =
            state.selectedSpace?.number
    view?.findViewById<TextView>(R.id.plateText)?.text = state.selectedVehicle?.let(PlateFormatter::format)
    // The subtitle prefers the zone name and falls back to the entered-zone label built from the
    // operator name; activity!! throws if the fragment is detached.
    val entered = activity?.getString(R.string.entered_zone_label, viewModel.getOperatorName(activity!!))
    zoneSubtitle?.text = state.selectedZone?.name ?: entered
}

private fun EntryFragment.bindShortcutPicker(state: RatePickerViewModel.ViewState) {
    val shortcutPicker =
        if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            view?.findViewById<V3ShortcutPicker>(R.id.v3ratePickerShortcutPicker)
        } else {
            view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
        }
    val rate = state.rate
    // An invalid or missing rate logs and shows the rates error. Otherwise the shortcut picker is
    // hidden only when the rate is neither shortcuts-only nor has shortcuts.
    if (rate != null && rate.hasValidRates) {
        if (!rate.isShortcutsOnly && !rate.hasShortcuts) {
            shortcutPicker?.visibility = View.GONE
        } else {
            val shortcuts = state.rate!!.shortcuts ?: emptyList()
            val excludedSources = state.appSettings?.hideShortcutSourceList ?: emptyList()
            // shortcuts whose source is excluded are not offered
            shortcutPicker?.setItems(shortcuts.filter { !excludedSources.contains(it.source) })
            shortcutPicker?.visibility = View.VISIBLE
            // This hides the picker frame while shortcuts are shown, but the check below makes it
            // visible again for any rate that is not shortcuts-only, so mixed rates show both.
            view?.findViewById<FrameLayout>(R.id.ratePicker)?.visibility = View.GONE
        }
        if (!rate.isShortcutsOnly) {
            view?.findViewById<FrameLayout>(R.id.ratePicker)?.visibility = View.VISIBLE
        } else {
            // For shortcuts-only rates the first shortcut is preselected: its duration goes to the
            // picker and labels, and its fee goes to the park button.
            rate.shortcuts?.firstOrNull()?.let {
                shortcutPicker?.setDuration(it.duration)
                refreshDurationLabels(it.duration)
                updateButtonFee(it.parkingFee)
            }
        }
    } else {
        val zone = viewModel.getState().value!!.selectedZone
        Timber.d(Throwable("Rate for zone: ${zone?.number} is not valid"))
        showErrorMessage(R.string.error_rates)
    }
}

/**
 * The duration details show; the quote-expired refresh and its progress stay hidden.
 */
private fun EntryFragment.bindRateState(state: RatePickerViewModel.ViewState) {
    showDurationViews(View.VISIBLE, View.GONE, View.GONE)
}

private fun EntryFragment.updateSpaceNotifications(state: RatePickerViewModel.ViewState) {
    // A null space or null policy counts as no policy.
    val hasPolicy = !state.selectedSpace?.spacePolicy.isNullOrEmpty()
    val notifications = state.spaceAvailability?.notifications
    val spaceNoticeButton = view?.findViewById<ImageButton>(R.id.spaceNotificationButton)
    // Notifications take priority and show a warning icon. Otherwise the button is visible only
    // with a policy, and INVISIBLE rather than GONE keeps its space in the layout.
    if (!notifications.isNullOrEmpty()) {
        showNotifications(notifications, EntryFragment.MessageType.WARNING)
        spaceNoticeButton?.apply {
            setImageResource(R.drawable.ic_warning)
            setColorFilter(ContextCompat.getColor(activity!!, R.color.warn))
            visibility = View.VISIBLE
        }
    } else spaceNoticeButton?.visibility = if (hasPolicy) View.VISIBLE else View.INVISIBLE
}

/**
 * Applies logic to V3 RatePicker Rates only.
 * Sets up the hour and minute counters and applies the minimum duration with its fee.
 * Called once during the [enterRateSceneSetup] setup.
 */
private fun EntryFragment.applyRateIncrement(state: RatePickerViewModel.ViewState) {
    val rate = state.rate ?: return
    setupCounters(rate)
    // With minDuration 0, the first block's increment becomes the starting length. The fee counts
    // whole blocks: 60 with a 15 increment at 0.5 per block gives 60/15*0.5 = 2.0. Nothing is set
    // if the rate has no blocks.
    rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()?.let { block ->
        val minTime = if (rate.minDuration == 0L) {
            rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()?.increment?.toLong() ?: 0L
        } else {
            rate.minDuration
        }
        setDurationAndFee(minTime, minTime / block.increment * block.parkingFee)
    }
}

private fun EntryFragment.setupRatePickerHint() {
    // Each value emitted by viewModel.getUserId() is passed to onRateTimeUpdated as the time, and
    // the view model decides whether the hint is shown.
    viewModel.getUserId().observe(this, {
        onRateTimeUpdated(it)
    })
    disposables.addDisposable(
        view?.findViewById<LoadingButton>(R.id.parkButton)
            ?.button
            ?.throttledClicks()
            ?.subscribe { onParkClicked() }
    )
}

private fun EntryFragment.onRateTimeUpdated(time: Long?) {
    // Null values are ignored, so the hint can only appear once a value arrives.
    time ?: return
    if (viewModel.shouldShowRatePickerHint(
            time,
            args.getBoolean("IS_APP_USING_V3_RATEPICKER")
        )
    ) {
        showRatePickerHint()
    }
}

private fun EntryFragment.onParkClicked() {
    viewModel.clearRateSelection()
    removeHintTag()
}

private fun EntryFragment.attachRatePicker(
    ratePickerView: RatePickerView?
) {
    // The duration is preset before the picker view is added to the ratePicker frame.
    updatePickerForRate()
    ratePickerView?.run {
        view
            ?.findViewById<FrameLayout>(R.id.ratePicker)
            ?.addView(this)

        // This clears the listener set in createRatePicker, whose onReady starts the scene
        // transition, and installs the interactive listener instead.
        setListener(null)
        setupRatePickerListener(this)
    }
}

private fun EntryFragment.setupRatePickerListener(ratePickerView: RatePickerView) {
    val shortcutPicker = view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
    // If the fragment has no activity or resources, no listener is installed and the picker's
    // callbacks go nowhere.
    if (activity != null && activity?.resources != null) {
        ratePickerView.setListener(object : RatePickerView.Listener {
            override fun onMinReached(increment: Increment) = println("We hit our min: $increment")

            override fun onInteraction() = removeHintTag()

            override fun onMaxReached(increment: Increment) {
                val context = activity ?: return
                applyConfigs(
                    ConfigItem.fromMessage(
                        context.getString(R.string.max_duration_reached)
                    )
                )

                // As we hit our max, select the last available increment

                with(ratePickerView.increments) {
                    // last throws NoSuchElementException if no increment is available. When the
                    // last available increment differs from the one reported, it is applied
                    // through onIncrementChanged and the picker scrolls to it, skipping the scroll
                    // if indexOf returns -1.
                    last { it.isAvailable }
                }.also {
                    if (it != increment) {
                        onIncrementChanged(it)

                        // Now that we have updated everything let it select the max value now
                        val index = ratePickerView.increments.indexOf(it)
                        if (index >= 0) {
                            ratePickerView.scrollToIndex(index)
                        }
                    }
                }
            }

            override fun onIncrementChanged(increment: Increment) {
                val context = activity
                // Increments with step 0 and callbacks while detached are ignored. A real change
                // copies the duration to the shortcut picker, labels and fee, and clears any
                // shortcut selection.
                if (context != null && increment.step != 0L) {
                    shortcutPicker?.setDuration(increment.duration)
                    refreshDurationLabels(increment.duration)
                    updateButtonFee(increment.fee)
                    shortcutPicker?.clearSelection()
                    // When no shortcut matches the new increment, the shortcut picker's duration
                    // is reset to 0.
                    if (increment.matchingShortcuts.isEmpty()) shortcutPicker?.setDuration(0L)
                    analytics.logEvent("create_session_picker_change")
                }
            }

            override fun onShortcutSelected(shortcut: RateModel.ShortcutModel) {
                shortcutPicker?.setDuration(shortcut.duration)
            }

            override fun onReady() {
            }
        })
    }
}

private fun EntryFragment.handleRateState(state: RatePickerViewModel.ViewState) {
    val rate = state.rate
    // A shortcuts-only rate with exactly one shortcut has nothing to pick, so the selection is
    // cleared and a quote is requested for the create-session screen. Every other rate gets the
    // hint observer and park button wiring.
    if (rate?.hasSingleShortcut() == true) {
        viewModel.clearRateSelection()
        confirmPaymentSharedViewModel.requestQuote(
            QuoteViewModel.QuoteScreen.CREATE_SESSION_SCREEN
        )
    } else {
        setupRatePickerHint()
    }
}

private fun EntryFragment.setupShortcutListener(
    state: RatePickerViewModel.ViewState,
    rate: Rate
) {
    // The same V3 flag that chose the layout decides which shortcut picker id is looked up; a
    // missing view leaves the listener unset.
    val shortcutPicker =
        if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            view?.findViewById<V3ShortcutPicker>(R.id.v3ratePickerShortcutPicker)
        } else {
            view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
        }
    shortcutPicker?.setListener(object : PickerContracts.AmountPickerListener<Rate.Shortcut> {
        override fun onItemSelected(item: Rate.Shortcut) {
            removeHintTag()

            val zoneNumber = state.selectedZone?.number

            analytics.logEvent(
                "create_session_shortcut_pill",
                bundleOf(
                    "zone_number" to zoneNumber,
                    "shortcut_description" to item.description,
                    "shortcut_label" to item.label,
                    "shortcut_name" to item.name,
                    "shortcut_duration" to item.duration
                )
            )

            // In legacy mode with a picker, the selection is forwarded to the RatePickerView found
            // as the ratePicker frame's first child; other rates apply the shortcut's duration and
            // fee directly.
            if (!args.getBoolean("IS_APP_USING_V3_RATEPICKER") && !rate.isShortcutsOnly) {
                (view?.findViewById<FrameLayout>(R.id.ratePicker)
                    ?.children?.firstOrNull() as? RatePickerView)
                    ?.selectShortcut(item.toShortcutModel())
            } else {
                setDurationAndFee(item.duration, item.parkingFee)
            }
            // The shortcut's duration and fee are then applied on every path.
            setDurationAndFee(item.duration, item.parkingFee)
        }

        override fun onNothingSelected() {
        }
    })

}

/**
 * Set both internal and external duration components in the pickers and set the fee in the park button
 */
private fun EntryFragment.setDurationAndFee(duration: Long, fee: Float) {
    updateDuration(duration)

    // updateDuration is expected to set currentDuration. If it is still null, the counters,
    // picker, labels and fee are all left unchanged.
    val storedDuration = currentDuration
    if (storedDuration != null) {
        val amount = if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            // In V3 mode the stored length is split for the counters: 135 gives hours 2 and
            // minutes 15.
            val minutes = (storedDuration % 60).toInt()
            val hours = (storedDuration / 60).toInt()

            /* no need to sync if they are already equal */
            if (minutesCounterController.getCurrentValue().value != minutes) {
                minutesCounterController.getCurrentValue().value = minutes
            }
            if (hoursCounterController.getCurrentValue().value != hours) {
                hoursCounterController.getCurrentValue().value = hours
            }
            view?.findViewById<V3ShortcutPicker>(R.id.v3ratePickerShortcutPicker)
        } else {
            view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
        }

        amount?.setDuration(duration)

        refreshDurationLabels(duration)

        updateButtonFee(fee)
    }
}

private fun EntryFragment.refreshDurationLabels(durationInMillis: Long) {
    updateDuration(durationInMillis)

    // Both !! operators throw if there is no view state or rate, so this must only run after a
    // rate has been bound.
    val rate = viewModel.getState().value!!.rate!!

    // The formatter returns a pair built from the duration, the rate's createdAt and its timezone;
    // the first value fills the "for" label and the second the "until" label.
    val pair = CurrencyFormatter.durationLabels(
        activity!!,
        durationInMillis, rate.createdAt, rate.timezone
    )

    val durationTextFor = view?.findViewById<TextView>(R.id.durationTextFor)
    durationTextFor?.text = pair.first

    val durationTextUntil = view?.findViewById<TextView>(R.id.durationTextUntil)
    durationTextUntil?.text = pair.second
}

private fun EntryFragment.updatePickerForRate() {
    viewModel.getState().value?.rate?.let { rate ->
        when {
            // Shortcuts-only rates preset the first shortcut and fade in the park button if it is
            // still fully transparent.
            rate.isShortcutsOnly -> {
                // set the duration before the picker is attached
                rate.shortcuts?.let {
                    it.getOrNull(0)?.let {
                        view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)
                            ?.setDuration(it.duration)
                        refreshDurationLabels(it.duration)
                    }
                }

                view?.findViewById<LoadingButton>(R.id.parkButton)?.run {
                    if (alpha == 0F) {
                        animate()?.apply {
                            duration = 1000
                            alphaBy(1f)
                            interpolator = FastOutSlowInInterpolator()
                        }?.start()
                    }
                }
            }
            else -> {
                val ratePicker = view?.findViewById<FrameLayout>(R.id.ratePicker)?.children?.firstOrNull() as? RatePickerView
                // With a quote, the picker is set to the quote's length in minutes: start 10:00
                // and end 11:30 give 5400 seconds, so 90. A missing start or end counts as epoch
                // 0. Without a quote the picker selects its initial value.
                viewModel.getState().value?.quote?.let { quote ->
                    val durationInMinutes = ((quote.endTime?.toEpochSecond() ?: 0) - (quote.startTime?.toEpochSecond() ?: 0)) / 60

                    ratePicker?.setDurationMinutes(durationInMinutes)

                } ?: ratePicker?.selectInitial(true)
            }
        }
    }
}

private fun EntryFragment.fadeInRateControls() {
    // Each control fades in over 1000 ms only if its alpha is exactly 0. alphaBy(1f) raises it
    // from 0 to 1, so controls that are already visible are left alone.
    view?.findViewById<TextView>(R.id.durationTextFor)?.run {
        if (alpha == 0F) {
            animate()?.apply {
                duration = 1000
                alphaBy(1f)
                interpolator = FastOutSlowInInterpolator()
            }?.start()
        }
    }

    view?.findViewById<TextView>(R.id.durationTextUntil)?.run {
        if (alpha == 0F) {
            animate()?.apply {
                duration = 1000
                alphaBy(1f)
                interpolator = FastOutSlowInInterpolator()
            }?.start()
        }
    }

    view?.findViewById<LoadingButton>(R.id.parkButton)?.run {
        if (alpha == 0F) {
            animate()?.apply {
                duration = 1000
                alphaBy(1f)
                interpolator = FastOutSlowInInterpolator()
            }?.start()
        }
    }

    view?.findViewById<FrameLayout>(R.id.ratePicker)?.run {
        if (alpha == 0F) {
            animate()?.apply {
                duration = 1000
                alphaBy(1f)
                interpolator = FastOutSlowInInterpolator()
            }?.start()
        }
    }
}

private fun EntryFragment.removeHintTag() = hideMessage("ratePickerNotifTag")

private fun EntryFragment.setupCounters(rate: Rate) {

    // Tapping the max-time label hides it early; otherwise showMaxTimeLabel hides it after a
    // delay.
    view?.findViewById<View>(R.id.maxTimeReached)?.setOnClickListener {
        hideViewOnClick(it)
    }

    // The !! operators throw if the V3 layout lacks either counter frame.
    val hoursHolder = view?.findViewById<FrameLayout>(R.id.hoursCounter)!!
    val minutesHolder = view?.findViewById<FrameLayout>(R.id.minutesCounter)!!

    // Each counter runs in its own child router hosted in its frame, with the controller set as
    // the root transaction below.
    val hours = getChildRouter(hoursHolder)
        .setPopsLastView(true)
    val minutes = getChildRouter(minutesHolder)
        .setPopsLastView(true)

    // The quantities 23 and 59 select the plural wording for the labels. The hours counter's last
    // argument is maxDuration/60, so 150 gives 2, and the minutes counter is created with the
    // first block's increment, or 0 without blocks.
    hoursCounterController =
        PickerDialogFragment.create(
            resources?.getQuantityString(R.plurals.hrStr, 23) ?: "",
            1,
            0,
            rate.maxDuration.toInt().div(60)
        )

    val minuteStr = resources?.getQuantityString(R.plurals.minuteStr, 59) ?: ""
    minutesCounterController =
        PickerDialogFragment.create(
            minuteStr,
            rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()?.increment ?: 0,
            0,
            60
        )

    hours.setRoot(RouterTransaction.with(hoursCounterController))
    minutes.setRoot(RouterTransaction.with(minutesCounterController))

    val minuteSelectedValueLiveData = minutesCounterController.getCurrentValue()

    // The minutes counter's value triggers onHoursValueChanged and the hours counter's value
    // triggers onMinutesValueChanged; both only call syncCountersWithRate.
    minuteSelectedValueLiveData.observe(this, {
        onHoursValueChanged(rate, it)
    })

    hoursCounterController.getCurrentValue().observe(this, {
        onMinutesValueChanged(rate, it)
    })

    // Reaching the highest selectable value on either counter may show the max-time label.
    minutesCounterController.getHighestSelected().observe(this, {
        onHoursMaxReached(rate, it)
    })

    hoursCounterController.getHighestSelected().observe(this, {
        onMinutesMaxReached(rate, it)
    })

    // Only the minutes counter reports decrements.
    minutesCounterController.getDecrementedValue().observe(this, {
        onCounterDecremented(rate, it)
    })
}

private fun EntryFragment.syncCountersWithRate(rate: Rate) {
    // hoursValue holds the minutes counter's value and minuteValue the hours counter's, so the
    // total below is minutes plus hours*60.
    val hoursValue = minutesCounterController.getCurrentValue().value ?: 0
    val minuteValue = hoursCounterController.getCurrentValue().value ?: 0
    val maxDurationInMinutes = rate.maxDuration.toInt()
    val incrementedDuration = if (rate.minDuration == 0L) {
        rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()?.increment ?: 0
    } else {
        rate.minDuration.toInt()
    }
    val maxHours = maxDurationInMinutes.div(60)
    val minHours = incrementedDuration.div(60)

    // The hours counter is bounded by whole hours of the minimum and maximum: min 30 and max 150
    // give 0..2.
    hoursCounterController.setRange(minHours, maxHours)

    // The minutes range is what remains after the selected hours, clamped to 0..60. With max 150,
    // min 30 and 2 hours it is 0..30; with 0 hours it is 30..60, and the minimum check only
    // applies at 0 hours.
    val totalMaxMinutes = maxDurationInMinutes - minuteValue * 60
    val totalMinMinutes = incrementedDuration - minuteValue * 60
    minutesCounterController.setCheckMinimum(
        minuteValue == 0
    )

    minutesCounterController.setRange(
        totalMinMinutes.let { if (it < 0) 0 else it },
        totalMaxMinutes.let { if (it >= 60) 60 else it }
    )

    // The total is clamped to 0..maxDuration, and the fee counts blocks: 75 minutes with 15-minute
    // blocks at 0.5 gives 5*0.5 = 2.5.
    val totalDurationInMinutes = (hoursValue + minuteValue * 60).toLong().coerceIn(0, maxDurationInMinutes.toLong())
    rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()?.let {
        setDurationAndFee(
            totalDurationInMinutes, totalDurationInMinutes.div(it.increment).times(it.parkingFee)
        )
    }
}

private fun EntryFragment.onHoursValueChanged(rate: Rate, it: Int?) {
    syncCountersWithRate(rate)
}

private fun EntryFragment.onMinutesValueChanged(rate: Rate, it: Int?) {
    syncCountersWithRate(rate)
}

private fun EntryFragment.onHoursMaxReached(rate: Rate, it: Int?) {
    showMaxTimeLabel(rate.maxDuration)
}

private fun EntryFragment.onMinutesMaxReached(rate: Rate, it: Int?) {
    showMaxTimeLabel(rate.maxDuration)
}

private fun EntryFragment.onCounterDecremented(rate: Rate, it: Int?) {
    // minutesValue is read from the hours counter, so this only acts when at least one hour is
    // selected and the reported decrement is negative.
    val minutesValue = hoursCounterController.getCurrentValue().value ?: 0
    if (minutesValue > 0) {
        if (it != null && !(it >= 0)) {
            currentDuration?.let { duration ->
                val increment = duration - abs(it)
                rate.blockChains?.firstOrNull()?.blocks?.firstOrNull()?.let {
                    setDurationAndFee(
                        increment, increment.div(it.increment).times(it.parkingFee)
                    )
                }
            }
        }
    }
}

private fun EntryFragment.showMaxTimeLabel(duration: Long) {
    // The label appears only when the current length equals the rate's maxDuration exactly.
    if (currentDuration != duration) return
    view?.findViewById<View>(R.id.maxTimeReached)?.run {
        visibility = View.VISIBLE

        // The label hides itself after ConfigItem's default duration.
        postDelayed({
            hideDelayedView(this)
        }, ConfigItem().duration)
    }
}

private fun EntryFragment.hideDelayedView(view: View) {
    view.visibility = View.GONE
}

private fun EntryFragment.hideViewOnClick(view: View) {
    view.visibility = View.GONE
}
