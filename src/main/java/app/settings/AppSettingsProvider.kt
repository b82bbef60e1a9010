/*
 * Abstracts settings access as a direct read, an RxJava Single or a suspend fetch.
 */
package app.settings

import io.reactivex.Single

interface AppSettingsProvider {
    fun observeSettings(cacheOnly: Boolean): Single<AppSettings>
    val settings: AppSettings
    suspend fun fetchAsync(cacheOnly: Boolean): AppSettings
}
