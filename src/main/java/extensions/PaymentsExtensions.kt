package extensions

import android.text.Editable
import android.view.View

/**
 * Helpers of the payment screens.
 */
fun List<String>.normalized(): List<String> = map { it.trim() }.filter { it.isNotEmpty() }

/**
 * The typed text without surrounding blanks.
 */
fun Editable.sanitize(): String = toString().trim()

/**
 * Greys a view out to [alpha] (a row that cannot be chosen).
 */
fun dim(view: View, alpha: Float) {
    view.alpha = alpha
}

fun undim(view: View) {
    view.alpha = 1f
}

