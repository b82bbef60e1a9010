package accessibility

import android.view.View

/**
 * Keeps screen readers from stopping on a view that only decorates.
 */
fun disableAccessibilityFocus(view: View) {
    view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}
