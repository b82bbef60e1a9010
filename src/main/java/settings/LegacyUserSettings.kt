package settings

import android.content.SharedPreferences

/**
 * The settings an earlier version of the app kept under its own keys, read once and blanked when
 * moved into the current settings.
 */
class LegacyUserSettings(private val preferences: SharedPreferences) {

    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
