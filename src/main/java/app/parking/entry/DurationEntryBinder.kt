/*
 * Switches the duration area between three views (detail, refresh and a progress bar) by
 * visibility. setupRefresh shows the refresh view. A tap on it shows the progress bar and
 * re-selects the current space or vehicle in viewModel, which is expected to bring the detail
 * back.
 */
package app.parking.entry

import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.widgets.AlphaButton
import parking.reducer.EntryFragment

fun EntryFragment.setupRefresh(isSelectedSpace: Boolean) {
    // Arguments are in the order detail, refresh, progress indicator.
    showDurationViews(View.INVISIBLE, View.VISIBLE, View.GONE)
    view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)
            ?.setOnClickListener { _ ->
                showDurationViews(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)
                if (isSelectedSpace) {
                    // Both !! throw if the state or the current selection is null when the button
                    // is tapped.
                    viewModel.getState().value!!.selectedSpace!!.let { viewModel.selectSpace(it) }
                } else {
                    viewModel.getState().value!!.selectedVehicle!!.let { viewModel.selectVehicle(it) }
                }
            }
}

fun EntryFragment.showDurationViews(durationDetail: Int, refresh: Int, progressIndicator: Int) {
    view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)?.visibility = durationDetail
    view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)?.visibility = refresh
    view?.findViewById<ProgressBar>(R.id.durationEntryDetailProgressBar)?.visibility = progressIndicator
}
