/*
 * Exposes the selected language code held by UserSettingsRepository for the settings screen.
 */
package app.settings

import androidx.lifecycle.ViewModel
import io.parking.core.data.usersettings.UserSettingsRepository

class SettingsViewModel(private val repository: UserSettingsRepository) : ViewModel() {

    fun getSelectedLanguage(): String =
            repository.selectedLanguage
}
