package app.ui.dialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.bluelinelabs.conductor.Controller

/**
 * Small dialogs the screens share.
 */
object DialogUtils {
    /**
     * Opens a space's policy link; [onError] runs instead when the screen has no activity or
     * nothing can open the link.
     */
    fun showPolicy(controller: Controller, policyUrl: String, onError: () -> Unit) {
        val activity = controller.activity ?: return onError()
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)))
        } catch (e: ActivityNotFoundException) {
            onError()
        }
    }
}
