/*
 * Drives the parking-space step of session entry. renderSpaceState either swaps in the space-entry
 * scene or, after a paged load, refreshes the space picker in place. Entering the scene fills the
 * zone labels and caches its views on the fragment. When the transition ends, the new picker gets
 * its items, listener and search controller. The hidden text field is set up as text or number
 * input, and Enter or Done sends its contents through submitSpaceNumber to the view model.
 */
package app.parking.entry

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import extensions.disableCopyPaste
import extensions.hideBorder
import extensions.transitionTo
import overlay.ConfigItem
import session.setupResetDialogs
import session.setupZoneNumber
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.space.SpacePicker
import parking.reducer.RatePickerViewModel.ViewState
import parking.reducer.EntryFragment

/**
 * Leading zeros are dropped before the lookup, so "007" is requested as "7". A field of only zeros
 * trims to empty and falls back to "0". The zone number may be null and is logged as it is.
 */
private fun EntryFragment.submitSpaceNumber(zoneNumber: String?) {
    val number = inputView?.text.toString().trimStart('0').ifEmpty { "0" }

    analytics.logEvent("create_session_space", bundleOf("zone_number" to zoneNumber, "space_number" to number))

    viewModel.requestSpaceByNumber(number)
}

private fun EntryFragment.setupSpaceInput(state: ViewState) {
    // Zones with alphanumeric spaces get a free-text field and hide the visible spaceTextView,
    // while other zones get a number-only field. Both branches store the same hiddenSpaceText view
    // as inputView.
    if (state.selectedZone?.settings?.alphaNumericSpacesEnabled == true) {
        view?.findViewById<EditText>(R.id.hiddenSpaceText)?.apply {
            addTextChangedListener(zoneTextWatcher)
            inputType = EditorInfo.TYPE_CLASS_TEXT
            hideBorder()
            disableCopyPaste()
        }
        view?.findViewById<View>(R.id.spaceTextView)?.visibility = View.INVISIBLE

        inputView = view?.findViewById<EditText>(R.id.hiddenSpaceText)
        // Only the key-up of Enter submits, so one press sends a single request. Returning true
        // consumes the event.
        inputView?.setOnKeyListener { _, keyCode, event ->
            if ( keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            ) {
                // selectedZone is dereferenced directly because the branch condition can only be
                // true when it is non-null.
                submitSpaceNumber(state.selectedZone.number)
                return@setOnKeyListener true
            }
            false
        }

        inputView?.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                inputView?.requestFocus()
                // Unlike the numeric branch, Done here also hides the keyboard before submitting.
                hideKeyboard()
                submitSpaceNumber(state.selectedZone.number)
                return@setOnEditorActionListener true
            }
            false
        }
    } else {
        view?.findViewById<EditText>(R.id.hiddenSpaceText)?.apply {
            inputType = EditorInfo.TYPE_CLASS_NUMBER
            addTextChangedListener(zoneTextWatcher)
            setTextIsSelectable(false)
            hideBorder()
            disableCopyPaste()
            // Tapping moves the caret to the end, so typed digits always append.
            setOnClickListener {
                setSelection(text.length)
            }
        }

        inputView = view?.findViewById<EditText>(R.id.hiddenSpaceText)
        inputView?.setOnKeyListener { _, keyCode, event ->
            if ( keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            ) {
                submitSpaceNumber(state.selectedZone?.number)
                return@setOnKeyListener true
            }
            false
        }

        inputView?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                inputView?.requestFocus()
                submitSpaceNumber(state.selectedZone?.number)
                return@setOnEditorActionListener true
            }
            false
        }
    }
}

private fun EntryFragment.enterSpaceScene(state: ViewState) {
    view?.findViewById<ViewGroup>(R.id.sceneRoot)?.let { sceneRoot ->
        Scene.getSceneForLayout(sceneRoot, R.layout.scene_enter_space, activity!!).apply {
            setEnterAction { setupSpaceEntry(state) }
            transitionTo(activity, R.transition.transition_space_scene, object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)

                    // The picker is looked up again after the transition because the scene change
                    // put a new layout in the scene root. It receives spaces only when the state
                    // holds a list.
                    val newSpacePicker = view?.findViewById<SpacePicker>(R.id.spacePicker)
                    state.spaces?.let {
                        newSpacePicker?.setItems(it)
                    }
                    newSpacePicker?.setListener(spacePickerListener)
                    setSearchController(newSpacePicker)

                    // A selected zone must be set by the time the transition finishes, since it is
                    // forced non-null here.
                    setupZoneNumber(state.selectedZone!!)
                }
            })
        }
    }
}

private fun EntryFragment.setupSpaceEntry(state: ViewState) {
    // Zone labels are filled only when the view model has no stored zone. The title uses the zone
    // name and falls back to the operator label when the name is null.
    if (!viewModel.hasStoredZone()) {
        view?.findViewById<TextView>(R.id.zoneText)?.text = state.selectedZone?.number
        view?.findViewById<TextView>(R.id.zoneTitleTextView)?.let {
            val operatorLabel =
              activity?.getString(R.string.entered_zone_label, viewModel.getOperatorName(activity!!))
            it.text = state.selectedZone?.name ?: operatorLabel
        }
    }
    // These cached references point at views of the newly entered scene, and spaceTitleView also
    // serves as the general titleView.
    spaceTitleView = view?.findViewById(R.id.spaceTitleTextView)
    setErrorView(view?.findViewById(R.id.errorView))
    titleView = spaceTitleView
    spaceNumberView = view?.findViewById(R.id.hiddenSpaceText)
}

fun EntryFragment.renderSpaceState(state: ViewState) {
    view?.findViewById<LoaderBar>(R.id.loaderBar)?.hide()

    // A scene change rebuilds the whole step. Otherwise a newly loaded page only replaces the
    // picker items.
    if (state.changeScene) {
        enterSpaceScene(state)
        setupSpaceInput(state)

        setupResetDialogs()

    } else if (state.newPageLoaded) {
        val spacePicker: SpacePicker? =
            view?.findViewById<SpacePicker>(R.id.spacePicker)

        spacePicker?.setItems(state.spaces)

        // When the load found no further page, a message config tells the user that every space is
        // already listed.
        if (!state.newPageFound) {
            resources?.getString(R.string.all_spaces_shown)?.let {
                applyConfigs(ConfigItem.fromMessage(it))
            }
        }
    }
}
