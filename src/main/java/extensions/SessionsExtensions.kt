package extensions

import android.text.Editable
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.google.android.material.appbar.AppBarLayout
import java.util.Locale

/**
 * The text without its outer blanks; null when nothing is left.
 */
fun Editable?.toTrimmedString(): String? = this?.toString()?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A licence plate as stored: capitals and digits only, e.g. "abc-123" gives "ABC123".
 */
fun String.normalized(): String = uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }

/**
 * Opens the bar when it has something to show and closes it when not.
 */
fun AppBarLayout.setExpandable(expandable: Boolean) {
    setExpanded(expandable, false)
}

/**
 * The screen slides in from the side and out again when popped.
 */
fun RouterTransaction.withTransition(removesFromViewOnPush: Boolean = true): RouterTransaction =
    pushChangeHandler(HorizontalChangeHandler(removesFromViewOnPush)).popChangeHandler(HorizontalChangeHandler())
