/*
 * Supplies a locale, or null when none can be found.
 */
package util

import java.util.Locale

interface LocaleProvider {
    fun getLocale(): Locale?
}
