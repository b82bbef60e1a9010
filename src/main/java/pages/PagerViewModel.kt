package pages

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.ViewModel
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.auth.AuthClient

/**
 * What the main pager needs: the remote settings that decide its pages, and whether the user is
 * still signed in.
 */
class PagerViewModel(
    private val appSettingsRepository: AppSettingsRepository,
    authClient: AuthClient
) : ViewModel() {

    val appSettings: LiveData<Resource<AppSettings>> = appSettingsRepository.loadSettings(cacheOnly = true)

    /** True while signed in: false once the user signs out (or the session is lost). */
    val signedOut: LiveData<Boolean?> = LiveDataReactiveStreams.fromPublisher(authClient.isLoggedIn())

    /** Runs [block] with the find-parking flag of the settings in force. */
    fun afterFlagsLoaded(block: (hasFindParking: Boolean) -> Unit) {
        block(appSettingsRepository.currentSettings.isFindParkingEnabled)
    }
}
