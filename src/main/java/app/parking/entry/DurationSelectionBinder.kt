/*
 * While no quote has been fetched, asks for the zone with the chosen duration and makes the
 * duration container swallow all touches. handleContinue shows an error when no duration is set.
 * Otherwise it goes through the disclaimer dialog, whose callback marks the park button as loading
 * and calls requestZoneById.
 */
package app.parking.entry

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.ui.dialog.showDisclaimerDialog
import com.parkgenius.ParkGenius.R
import io.parking.core.data.quote.QuoteService
import io.parking.core.ui.widgets.LoadingButton
import parking.reducer.RatePickerViewModel
import parking.reducer.EntryFragment

fun EntryFragment.bindDurationState(viewState: RatePickerViewModel.ViewState) {
    // Once fetchedQuote is true, nothing is done, so the earlier touch listener stays on the
    // container.
    if (viewState.fetchedQuote.not()) {
        handleContinue(this)
        view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)?.setOnTouchListener(::consumeTouch)
    }
}

private fun handleContinue(fragment: EntryFragment) {
    // The quote is asked for the chosen duration, which the screen holds as currentDuration.
    val sessionId = fragment.currentDuration
    if (sessionId == null) {
        fragment.showErrorMessage(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
    } else {
        val isDisclaimerShown = fragment.viewModel.getState().value?.appSettings?.displayDisclaimer?.isShown
        // activity!! throws if the fragment is detached. The dialog is given whether the
        // disclaimer is shown, and that value may be null.
        showDisclaimerDialog(fragment.activity!!, isDisclaimerShown) {
            fragment.view?.findViewById<LoadingButton>(R.id.parkButton)?.setLoading(true)
            fragment.viewModel.requestZoneById(sessionId)
        }
    }
}

private fun consumeTouch(view: View, event: MotionEvent): Boolean {
    /* consume every touch event on the duration selection container */
    return true
}
