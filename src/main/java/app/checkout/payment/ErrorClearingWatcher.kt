/*
 * Clears a TextInputLayout's error message as the user types into the field it watches.
 */
package app.checkout.payment

import android.text.Editable
import android.text.TextWatcher

import com.google.android.material.textfield.TextInputLayout

class ErrorClearingWatcher(
        private val layout: TextInputLayout
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // before is zero only when characters were added without replacing any, so deletions and
        // replacements keep the error.
        if (before == 0) {
            layout.error = ""
        }
    }
}
