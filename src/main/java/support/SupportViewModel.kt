/*
 * Gives the support screen its app settings and terms document streams, and keeps the contact-us
 * flag for as long as the view model lives. Settings are requested, not from cache only, as soon
 * as it is built.
 */
package support

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditionsRepository

class SupportViewModel(appSettingsRepository: AppSettingsRepository,
                       termsRepo: TermsAndConditionsRepository): ViewModel() {
    val termsDocuments = termsRepo.documents
    val appSettingsLiveData: LiveData<Resource<AppSettings>>
    /**
     * Stays null until the screen records a successful settings load.
     */
    var contactUsEnabled: Boolean? = null
    init {
        appSettingsLiveData = appSettingsRepository.loadSettings(cacheOnly = false)
    }
}
