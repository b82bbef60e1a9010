package app.session

import android.content.Context
import android.content.Intent
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType

/**
 * Opens one of the controller screens, e.g. a session's details or the extension of its time.
 */
fun Context.openControllerScreen(type: ControllerType, extras: Intent.() -> Unit = {}) {
    startActivity(Intent(this, ControllerActivity::class.java).putExtra("CONTROLLER_KEY", type).apply(extras))
}
