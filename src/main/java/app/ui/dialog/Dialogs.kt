/*
 * Shows two alert dialogs from inflated layouts: a disclaimer that gates a callback, and a prompt
 * that opens the system location settings. Click listeners are attached after show, and each
 * button dismisses its dialog.
 */
package app.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.parkgenius.ParkGenius.R

/**
 * When the disclaimer is known to be off (false), callback runs at once with no dialog; true or
 * null shows the disclaimer and callback runs only after Continue is tapped.
 */
fun showDisclaimerDialog(
    context: Context,
    isDisclaimerShown: Boolean?,
    callback: () -> Unit
) {
    // Only an explicit false skips the dialog; null is treated as needing it.
    if (isDisclaimerShown == false) {
        callback.invoke()
        return
    }
    val inflater = LayoutInflater.from(context)
    val builder = AlertDialog.Builder(context)
    val dialogView = inflater.inflate(R.layout.view_disclaimer_dialog, null)
    val alertDialog = builder.setView(dialogView).create()
    alertDialog.show()
    val continueButton = dialogView?.findViewById<Button>(R.id.continueButton)
    // callback runs only from this button, so closing the dialog any other way never invokes it.
    continueButton?.setOnClickListener {
        onDisclaimerAccepted(alertDialog, callback, it)
    }
}

private fun onDisclaimerAccepted(alertDialog: AlertDialog, callback: () -> Unit, view: View?) {
    alertDialog.dismiss()
    callback.invoke()
}

fun showLocationDialog(
    context: Context
) {
    val inflater = LayoutInflater.from(context)
    val builder = AlertDialog.Builder(context)
    val dialogView = inflater.inflate(R.layout.view_enable_location, null)
    val alertDialog = builder.setView(dialogView).create()
    alertDialog.show()
    val positiveButton = dialogView.findViewById<Button>(R.id.buttonConfirm)
    positiveButton?.setOnClickListener {
        openLocationSettings(context, alertDialog, it)
    }
    val negativeButton = dialogView.findViewById<Button>(R.id.buttonCancel)
    negativeButton?.setOnClickListener {
        onLocationDialogCancel(alertDialog, it)
    }
}

private fun openLocationSettings(context: Context, alertDialog: AlertDialog, view: View?) {
    // The settings screen is started from the given context before dismissing, and nothing reports
    // back whether location was turned on.
    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    alertDialog.dismiss()
}

/**
 * Closes the prompt with no other action.
 */
private fun onLocationDialogCancel(alertDialog: AlertDialog, view: View?) {
    alertDialog.dismiss()
}
