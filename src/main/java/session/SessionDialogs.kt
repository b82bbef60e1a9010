/*
 * Extension functions on EntryFragment that run the session-creation screen. One function turns
 * the current view state into a push of the confirm-payment screen. Others attach tap handlers to
 * the zone, space and plate fields; each handler asks for confirmation before sending a retry,
 * back or exit request to the view model. The rest lay out the zone text and its info button, show
 * the fee on the continue button, and open the zone detail screen. Which fields get handlers
 * depends on the view model's step at setup time, so setupResetDialogs expects the state to
 * already hold a value.
 */
package session

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.parkgenius.ParkGenius.R
import parking.reducer.RatePickerViewModel.Step
import parking.reducer.RatePickerViewModel.ViewState
import parking.reducer.EntryFragment
import app.ui.dialog.CurrencyFormatter
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoadingButton
import common.TransitionHelper
import app.styleable.ViewIds
import zone.detail.ZoneDetailFragment

fun EntryFragment.createSession(
    state: ViewState,
    selectedPaymentMethod: Card? = null
) {
    // The quote must be non-null or this throws before any navigation. App settings that are
    // missing count as showing multiple wallet offers, since a null flag is not equal to false.
    val quote = state.quote!!
    // The child router is created once from the controller container and reused on later calls. If
    // the view is gone, the null parent fails the cast.
    if (childRouter == null) {
        val parent = view?.findViewById<RelativeLayout>(ViewIds.controllerContainer)
        childRouter = getChildRouter(parent as ViewGroup)
    }

    // Prefers the selected space number, then the vehicle's plate, then an empty string. For
    // example, with no space but a chosen vehicle, the plate number is used.
    val spaceOrLpn = state.selectedSpace?.let { it.number }
        ?: state.selectedVehicle?.let { it.licensePlateNumber }
        ?: ""

    // Skipped parameters keep their defaults, so the rest are passed by name.
    mainNavigationEventHandler
        .pushConfirmPayment(
            childRouter!!,
            quote.id,
            null,
            zoneName = state.selectedZone?.let { it.name } ?: "",
            spaceOrLPN = spaceOrLpn,
            zoneNumber = state.selectedZone?.let { it.number } ?: "",
            zoneSmsEnabled = state.selectedZone?.settings?.smsEnabled,
            addedCardId = selectedPaymentMethod?.let { it.id },
            showMultipleWalletOffers = state.appSettings?.let { it.isShowMultipleWalletOffers } != false,
            locationType = viewModel.getOperatorName(activity as Context)
        )

    // The space and zone values were already copied into the push arguments above, before the
    // reset is requested.
    viewModel.requestSpaceReset()
}

fun EntryFragment.setupResetDialogs() {
    // The zone text only becomes tappable when the view model holds no stored zone.
    if (!viewModel.hasStoredZone()) {
        view?.findViewById<TextView>(R.id.zoneText)?.setOnClickListener { changeZone(it) }
    }
    // The non-null assertion throws if the state has no value yet. The space field gets no handler
    // while spaces are being fetched, entered or checked, and the plate field gets none while
    // vehicles are fetched or entered.
    val step = viewModel.getState().value!!.screen
    if (step != Step.FETCH_SPACES && step != Step.ENTER_SPACE && step != Step.CHECK_SPACE_AVAILABILITY) {
        view?.findViewById<TextView>(R.id.spaceTextView)?.setOnClickListener { changeSpace(it) }
    }
    if (step != Step.FETCH_VEHICLES && step != Step.ENTER_VEHICLE) {
        view?.findViewById<TextView>(R.id.plateText)?.setOnClickListener { changeVehicle(it) }
    }
}

private fun EntryFragment.changeZone(view: View) {
    showResetDialog(R.string.update_zone_number) {
        analytics.logEvent("create_session_change_zone")
        // The zone chosen from find parking is dropped from the fragment args before the retry
        // request is sent.
        args.remove("SELECTED_ZONE_FROM_FIND_PARKING")
        viewModel.requestRetry()
    }
}

private fun EntryFragment.changeSpace(view: View) {
    showResetDialog(R.string.update_space_number) {
        analytics.logEvent("create_session_change_space")
        viewModel.requestBack()
    }
}

private fun EntryFragment.changeVehicle(view: View) {
    showResetDialog(R.string.update_vehicle) {
        analytics.logEvent("create_session_change_vehicle")
        viewModel.requestExit()
    }
}

fun EntryFragment.setupZoneNumber(selectedZone: Zone) {
    val zoneTextView = view?.findViewById<TextView>(R.id.zoneText)
    // Replaces the layout params so the zone text wraps its content, centred and placed below the
    // zone title.
    zoneTextView?.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
        addRule(RelativeLayout.CENTER_IN_PARENT)
        addRule(RelativeLayout.BELOW, R.id.zoneTitleTextView)
    })
    // The info button is shown and wired only when no zone is stored; otherwise its visibility is
    // left as the layout set it.
    if (!viewModel.hasStoredZone()) {
        view?.findViewById<ImageView>(R.id.infoButton)?.run {
            visibility = View.VISIBLE
            setOnClickListener { onZoneInfoClicked(selectedZone, it) }
        }
    }
}

private fun EntryFragment.onZoneInfoClicked(selectedZone: Zone, view: View) {
    showZoneInfo(selectedZone)
}

// Asks the user to confirm before a session value is reset.
private fun EntryFragment.showResetDialog(@StringRes messageId: Int, confirm: () -> Unit) {
    // The activity must be an AppCompatActivity or the cast throws. Cancel only dismisses the
    // dialog, so confirm runs just on the positive button.
    val alertDialog = AlertDialog.Builder(activity as AppCompatActivity)
    alertDialog.setTitle(messageId)
    alertDialog.setMessage(R.string.update_session_value)
    alertDialog.setPositiveButton(R.string.confirm) { _, _ -> confirm() }
    alertDialog.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
    alertDialog.create().show()
}

fun EntryFragment.updateButtonFee(fee: Float) {
    // The current state must hold a rate. A rate without a currency passes an empty currency code
    // to the formatter.
    val rate = viewModel.getState().value?.rate!!
    // If resources is null, the chain yields null and that null is still handed to the button.
    resources?.getString(R.string.button_text_continue_fee, CurrencyFormatter.format(fee, rate.currency ?: "", activity as Context))
        .also { text ->
            view?.findViewById<LoadingButton>(R.id.parkButton)?.setButtonText(text)
        }
}

fun EntryFragment.showZoneInfo(zone: Zone?) {
    // A null zone does nothing. Otherwise the zone number is logged and a detail screen built from
    // the zone id and operator name is pushed.
    zone?.let { zone1 ->
        analytics.logEvent(
            "create_session_zone_info",
            bundleOf("zone_number" to zone1.number)
        )
        TransitionHelper.push(
            router,
            ZoneDetailFragment.Companion.newInstance(zone1.id, viewModel.getOperatorName(activity as Context))
        )
    }
}

