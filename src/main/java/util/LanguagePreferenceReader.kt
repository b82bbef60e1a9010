package util

import android.content.SharedPreferences

/**
 * The user's choices kept in the app's preferences: the app's language, the terms acceptance,
 * the preferred payment, and notifications waiting to be shown.
 */
class LanguagePreferenceReader(private val preferences: SharedPreferences) {

    /** The language code chosen in the app, or "" to follow the device. */
    fun getLanguage(): String = preferences.getString(KEY_LANGUAGE, "") ?: ""

    fun setLanguage(language: String) {
        preferences.edit().putString(KEY_LANGUAGE, language).apply()
    }

    /** The hasAcceptedUpdatedTerms flag: true once the updated terms were accepted on this device. */
    fun isFirstLaunch(): Boolean = preferences.getBoolean(KEY_TERMS_ACCEPTED, false)

    fun setTermsAccepted(accepted: Boolean) {
        preferences.edit().putBoolean(KEY_TERMS_ACCEPTED, accepted).apply()
    }

    fun isGooglePayPreferred(): Boolean = preferences.getBoolean(KEY_GOOGLE_PAY_PREFERRED, false)

    fun setGooglePayPreferred(preferred: Boolean) {
        preferences.edit().putBoolean(KEY_GOOGLE_PAY_PREFERRED, preferred).apply()
    }

    /** The messages of the notifications kept to be shown on the next start, oldest first. */
    fun notifications(): List<String> =
        preferences.getString(KEY_NOTIFICATIONS, "")!!.split('\n').filter { it.isNotBlank() }

    companion object {
        private const val KEY_LANGUAGE = "language"
        private const val KEY_TERMS_ACCEPTED = "hasAcceptedUpdatedTerms"
        private const val KEY_GOOGLE_PAY_PREFERRED = "google_pay_preferred"
        private const val KEY_NOTIFICATIONS = "pending_notifications"
    }
}
