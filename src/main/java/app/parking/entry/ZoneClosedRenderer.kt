/*
 * On each render, dismisses the loader bar and handles a closed zone: it finishes the activity
 * when a zone is stored, and otherwise clears the zone check. Until availability has been checked,
 * it asks for it.
 */
package app.parking.entry

import io.parking.core.ui.widgets.LoaderBar
import app.styleable.ViewIds
import parking.reducer.RatePickerViewModel
import parking.reducer.EntryFragment

fun EntryFragment.renderZoneClosed(viewState: RatePickerViewModel.ViewState) {
    view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.dismiss()
    if (viewState.error == RatePickerViewModel.ViewState.ViewError.ZONE_IS_CLOSED) {
        if (viewModel.hasStoredZone()) {
            activity?.finish()
        } else {
            viewModel.clearZoneCheck()
        }
    }
    if (!viewState.checkedZoneAvailability) {
        // Throws if selectedZone is null while availability is still unchecked.
        viewModel.requestZoneAvailability(viewState.selectedZone!!)
    }
}
