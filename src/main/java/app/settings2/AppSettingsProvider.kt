package app.settings2

import of.v_2

/**
 * With cacheOnly set, implementations skip the network fetch and read the currently activated
 * values.
 */
interface AppSettingsProvider {
    fun observeSettings(cacheOnly: Boolean): v_2<AppSettings>
    val settings: AppSettings
    suspend fun fetchAsync(cacheOnly: Boolean): AppSettings
}
