/*
 * Renders the zone entry screen. It can switch to the enter-zone scene, then binds the title,
 * error and input views and configures the zone picker from the view state. App settings take
 * precedence, and stored preferences are used when a setting is absent. setupSoftKeyboard points
 * fragment.zoneText at the hidden EditText, so submitZone, called on the keyboard's Done action,
 * reads what was typed there.
 */
package app.parking.entry

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.transition.Scene
import com.parkgenius.ParkGenius.R
import app.styleable.ViewIds
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import parking.reducer.RatePickerViewModel
import parking.reducer.EntryFragment
import extensions.showKeyboard
import extensions.transitionTo

fun EntryFragment.renderZoneSelection(viewState: RatePickerViewModel.ViewState) {
    view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.dismiss()
    if (viewState.changeScene) {
        val sceneRoot = view?.findViewById<ViewGroup>(R.id.sceneRoot)
        val scene = Scene.getSceneForLayout(sceneRoot!!, R.layout.scene_enter_zone, activity!!)
        scene.transitionTo(activity, null)
    }

    bindZoneState(this, viewState)
}

private fun bindZoneState(fragment: EntryFragment, viewState: RatePickerViewModel.ViewState) {
    // Overwritten by setupSoftKeyboard below with the hidden EditText.
    fragment.zoneText = fragment.view?.findViewById<TextView>(R.id.zoneText)
    fragment.zoneTitleTextView = fragment.view?.findViewById<TextView>(R.id.zoneTitleTextView)
    fragment.setErrorView(fragment.view?.findViewById<TextView>(R.id.errorView))
    // An error takes the title's place and colours the typed number.
    fragment.titleView = fragment.zoneTitleTextView
    fragment.spaceNumberView = fragment.view?.findViewById<TextView>(R.id.hiddenZoneText)
    // A non-null flag picks text or number input. Only a null flag or settings fall back to the
    // stored alphanumeric preference.
    viewState.appSettings?.featureFlags?.enabled?.let { enabled ->
        if (enabled) {
            setupSoftKeyboard(fragment, InputType.TYPE_CLASS_TEXT)
        } else {
            setupSoftKeyboard(fragment, InputType.TYPE_CLASS_NUMBER)
        }
    } ?: run {
        if (fragment.preferences.isShowAlphanumericForEnterZone())
            setupSoftKeyboard(fragment, InputType.TYPE_CLASS_TEXT)
        else
            setupSoftKeyboard(fragment, InputType.TYPE_CLASS_NUMBER)
    }
    // The prompt names the operator only when no zone is stored.
    if (!fragment.viewModel.hasStoredZone()) {
        fragment.selectZoneTextView?.text = fragment.activity?.getString(
                R.string.select_zone,
                fragment.viewModel.getOperatorName(fragment.activity!!))
    }

    val zonePicker = fragment.view?.findViewById<ZonePicker>(ViewIds.zonePicker)
    zonePicker?.setLocationPhrase(fragment.viewModel.getOperatorName(
            fragment.activity!!))
    zonePicker?.setListener(fragment.zonePickerListener)
    fragment.zonePicker = zonePicker
    val isNearbyZoneEnabledByDefault = fragment.preferences.isNearbyZonesDefault()
    // A non-null isNearbyZonesEnabled setting wins; otherwise the stored default is used.
    viewState.appSettings?.isNearbyZonesEnabled?.let { isNearbyZonesEnabled ->
        zonePicker?.setNearbyEnabled(isNearbyZonesEnabled)
    } ?: zonePicker?.setNearbyEnabled(isNearbyZoneEnabledByDefault)

    // Recent zones are cleared first and refilled only when the state carries a list.
    zonePicker?.setRecentZones(emptyList())

    viewState.nearbyZones?.let { nearbyZones ->
        zonePicker?.setLocationEnabled(viewState.nearbyZonesAvailable)
        // Either source can enable nearby zones. For example, a setting of false with a stored
        // default of true still shows them.
        val isNearbyZonesEnabled = viewState.appSettings?.isNearbyZonesEnabled == true ||
                isNearbyZoneEnabledByDefault
        if (isNearbyZonesEnabled) {
            zonePicker?.setNearbyZones(nearbyZones)
        } else {
            zonePicker?.setNearbyZones(emptyList())
        }
    }
    viewState.recentZones?.let { recentZones ->
        zonePicker?.setRecentZones(recentZones)
    }
    fragment.view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.complete()
}

private fun setupSoftKeyboard(
        fragment: EntryFragment,
        inputType: Int
) {
    // Switches input type, shows the keyboard and focuses the hidden field on every bind.
    val zoneText = fragment.view?.findViewById<EditText>(R.id.hiddenZoneText)
    zoneText?.apply {
        // Each call registers textWatcher again in place of the earlier registration.
        removeTextChangedListener(fragment.zoneTextWatcher)
        addTextChangedListener(fragment.zoneTextWatcher)
        setTextIsSelectable(false)
        setInputType(inputType)
        showKeyboard()
        requestFocus()
        setOnClickListener { view ->
            moveCursorToEnd(this, view)
        }
    }

    // Replaces the TextView stored in bindZoneState, so later reads of zoneText use the hidden
    // input field.
    fragment.zoneText = fragment.view?.findViewById<EditText>(R.id.hiddenZoneText)
    // Only the Done action submits and reports the event as handled; other actions return false.
    fragment.zoneText?.setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitZone(fragment)
            true
        } else false
    }
}

private fun moveCursorToEnd(zoneText: EditText, view: View) {
    // A tap moves the cursor to the end, so typed characters are appended.
    zoneText.setSelection(zoneText.text.length)
}

private fun submitZone(fragment: EntryFragment) {
    val zoneNumber = fragment.zoneText?.text.toString()
    // The event is logged before validation, so empty submissions are recorded too.
    fragment.analytics.logEvent("create_session_zone", bundleOf("zone_number" to zoneNumber))
    // Empty input shows an inline error and makes no request.
    if (zoneNumber.isEmpty()) fragment.showInlineError(R.string.error_zone_does_not_exist)
    else fragment.viewModel.requestZoneByNumber(zoneNumber)
}
