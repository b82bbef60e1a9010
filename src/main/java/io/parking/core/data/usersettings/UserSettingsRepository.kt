package io.parking.core.data.usersettings

import android.content.SharedPreferences
import util.LanguagePreferenceReader

/**
 * The app settings the user picks on the settings screen, read from the app's preferences.
 */
class UserSettingsRepository(private val preferences: SharedPreferences) {

    /** The language code chosen in the app (the one the activities apply), or "" to follow the device. */
    var selectedLanguage: String
        get() = LanguagePreferenceReader(preferences).getLanguage()
        set(value) = LanguagePreferenceReader(preferences).setLanguage(value)
}
