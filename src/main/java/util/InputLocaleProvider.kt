/*
 * Reports the locale of the current keyboard subtype, or null when there is no input method
 * service or subtype. On API 24 and up a non-empty language tag wins. Otherwise, or when the tag
 * is empty, the subtype's locale string is used if it is non-empty.
 */
package util

import android.app.Application
import android.content.Context
import android.os.Build
import android.view.inputmethod.InputMethodManager
import java.util.Locale

class InputLocaleProvider(private val app: Application) : LocaleProvider {
    override fun getLocale(): Locale? {
        val inputMethodManager =
            app.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val subtype = inputMethodManager?.currentInputMethodSubtype ?: return null

        @Suppress("DEPRECATION")
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            subtype.languageTag.takeIf { it.isNotEmpty() }?.let { Locale.forLanguageTag(it) }
        } else {
            null
        }) ?: subtype.locale.takeIf { it.isNotEmpty() }?.let { Locale(it) }
    }
}
