package app.ui.dialog

import androidx.appcompat.app.AlertDialog
import com.bluelinelabs.conductor.Controller
import com.parkgenius.ParkGenius.R

/**
 * Small dialogs the screens share.
 */
object DialogUtils {
    /**
     * Shows a space's policy text with an OK button; [onError] runs instead when the screen has
     * no activity to show it in.
     */
    fun showPolicy(controller: Controller, policy: String, onError: () -> Unit) {
        val activity = controller.activity ?: return onError()
        AlertDialog.Builder(activity)
            .setMessage(policy)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
