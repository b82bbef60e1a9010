package app.ui.dialog

import android.content.Context
import java.util.Locale

/**
 * The app's locale: read from and applied to a context's configuration.
 */
object LocaleHelper {
    @Suppress("DEPRECATION")
    fun getLocale(context: Context): Locale = context.resources.configuration.locale ?: Locale.getDefault()

    /**
     * Makes [locale] the default and applies it to the context's resources.
     */
    @Suppress("DEPRECATION")
    fun setLocale(locale: Locale, context: Context) {
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * The default locale as a language tag, e.g. "en-US".
     */
    fun currentLocale(): String = Locale.getDefault().toLanguageTag()

    /**
     * The default locale's language code, e.g. "en".
     */
    fun getCurrentLanguage(): String = Locale.getDefault().language
}
