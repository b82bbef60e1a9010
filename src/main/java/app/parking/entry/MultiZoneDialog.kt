/*
 * Builds and shows a dialog that asks the user to pick one of several zones that match the entered
 * zone number. showMultiZoneOptions checks the zoneDialogShowing flag first, so a repeated state
 * update does not open a second dialog. showMultiZoneAlert inflates the layout, logs the event,
 * wires the view through setUpMultiZoneOptionDialog, shows the dialog and sets the flag. Confirm,
 * Cancel and the dialog's cancel listener each clear the flag again. The Confirm button stays
 * disabled until a row has been tapped.
 */
package app.parking.entry

import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.parkgenius.ParkGenius.R
import io.parking.core.data.zone.Zone
import parking.reducer.RatePickerViewModel
import parking.reducer.EntryFragment
import zone.ZoneMultiListAdapter
import zone.ZoneSelection

private fun enableButton(button: Button) {
    button.isEnabled = true
    button.isClickable = true
}

private fun EntryFragment.setUpMultiZoneOptionDialog(
    zoneNumber: String,
    options: java.util.ArrayList<Zone>,
    view: View,
    alertDialog: AlertDialog,
) {

    // Holds the row picked most recently; it is shared with the click listeners below and stays
    // null until the first tap.
    var zoneSelection: ZoneSelection? = null

    var confirmButton = view.findViewById<Button>(R.id.buttonConfirm)
    var cancelButton = view.findViewById<Button>(R.id.buttonCancel)
    var zoneTitle = view.findViewById<TextView>(R.id.zoneMultiOptionTitle)
    var zoneSubtitle = view.findViewById<TextView>(R.id.zoneMultiOptionSubtitle)
    var zoneOptionsListView = view.findViewById<ListView>(R.id.zoneMultliZoneListView)

    zoneTitle.text =
        resources!!.getString(R.string.multiple_zone_results_title, zoneNumber)
    zoneSubtitle.text = resources!!.getString(R.string.select_desired_location)

    // Every zone starts unselected; the adapter and the item listener share this one list, so
    // changes made in the listener show up when the adapter redraws.
    val zoneOptions: ArrayList<ZoneSelection> = ArrayList(options.map {
        ZoneSelection(
            zone = it,
            selected = false
        )
    })

    val zoneListAdapter = ZoneMultiListAdapter(
        activity as AppCompatActivity,
        zoneOptions
    )

    val params: ViewGroup.LayoutParams = zoneOptionsListView.layoutParams
    // Height of a single row: 76dp
    val height: Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f, resources!!.displayMetrics)
    // With more than three rows the list is sized to two and a half rows, so the half row shows
    // that it scrolls. At a density of 2, height is 152px: five options give 380px, two options
    // give 304px, and no options give 0.
    if (zoneOptions.size > 3) {
        params.height = (height * 2.5).toInt()
    } else {
        params.height = zoneOptions.size * height.toInt()
    }
    zoneOptionsListView.layoutParams = params
    zoneOptionsListView.requestLayout()

    zoneOptionsListView.adapter = zoneListAdapter

    zoneOptionsListView.choiceMode = ListView.CHOICE_MODE_SINGLE

    zoneOptionsListView.onItemClickListener =
        AdapterView.OnItemClickListener { adapterView, childView, i, l ->

            zoneSelection?.let {
                // Clears the earlier pick so that only one row is marked as selected.
                val previousIndex = zoneOptions.indexOf(it)
                zoneOptions[previousIndex].setSelected(false)
            }

            zoneSelection = zoneOptions[i]
            zoneOptions[i].setSelected(true)
            zoneListAdapter.notifyDataSetChanged()

            // Besides the adapter redraw, the check icon on the tapped row is set and tinted with
            // the accent colour directly.
            val checkImage = childView.findViewById<ImageView>(R.id.zoneSelectCheckBoxImage)
            checkImage.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_check))
            checkImage.setColorFilter(
                ContextCompat.getColor(activity!!, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN
            )

            // The first tap is what turns Confirm on.
            enableButton(confirmButton)
        }

    // Confirm starts disabled so it cannot be pressed before any zone has been picked.
    confirmButton?.isEnabled = false
    confirmButton?.isClickable = false

    confirmButton.setOnClickListener {
        val bundle = bundleOf("zone_number" to zoneNumber)
        analytics.logEvent("create_session_zone_from_mutli_zones_confirm", bundle)
        // With nothing picked, only the analytics event is logged and the dialog stays open.
        zoneSelection?.let { zone ->
            this.viewModel.selectZone(zone.getZone())
            alertDialog.dismiss()
            zoneDialogShowing = false
        }
    }

    cancelButton.setOnClickListener {
        val bundle = bundleOf("zone_number" to zoneNumber)
        analytics.logEvent("create_session_zone_from_mutli_zones_cancel", bundle)
        // Cancel asks the view model to retry before closing the dialog.
        this.viewModel.requestRetry()
        alertDialog.dismiss()
        zoneDialogShowing = false
    }

    // Back press or tapping outside only resets the flag; unlike Cancel, it neither logs nor
    // retries.
    alertDialog.setOnCancelListener {
        zoneDialogShowing = false
    }
}

fun EntryFragment.showMultiZoneOptions(state: RatePickerViewModel.ViewState) {
    if (!zoneDialogShowing) {
        val multiZones = state.multiOptionZones
        // A null zone list is passed on as an empty list.
        showMultiZoneAlert(multiZones.orEmpty())
    }
}

private fun EntryFragment.showMultiZoneAlert(options: List<Zone>) {
    activity?.let {
        // When zoneText is null, this yields the text "null".
        val zoneNumber = zoneText?.text.toString()
        val builder = AlertDialog.Builder(it)
        val inflater = it.layoutInflater
        val alertView = inflater.inflate(
            R.layout.view_zone_multi_option_alert,
            view as ViewGroup,
            false
        )

        val alertDialog = builder
            .setView(alertView)
            .create()

        val bundle = bundleOf("zone_number" to zoneNumber)
        analytics.logEvent("create_session_zone_from_mutli_zones_alert", bundle)

        setUpMultiZoneOptionDialog(zoneNumber, options as ArrayList<Zone>, alertView, alertDialog)

        alertDialog.show()

        // The flag is set only after the dialog is shown, and showMultiZoneOptions checks it to
        // avoid opening a duplicate.
        zoneDialogShowing = true
    }
}
