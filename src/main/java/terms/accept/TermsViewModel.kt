/*
 * Holds the state for the document-accept screens: which screen is shown, the documents in play,
 * and the calls into the terms repository. The starting screen is picked once in init from
 * AppConfig and a stored preference; later moves come from the controller through
 * showTermsAndConditions and showPrivacyPolicy, which copy the current state with a new screen.
 * documentList is filled with defaults by addDefaultDocuments and replaced by the controller when
 * repository data arrives.
 */
package terms.accept

import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.AppConfig
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Resource
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import kotlinx.coroutines.launch
import io.reactivex.disposables.Disposable
import util.AppClock
import app.coroutines.CoroutineContextProvider
import util.LanguagePreferenceReader

class TermsViewModel(
    private val termsRepository: TermsAndConditionsRepository,
    private val coroutineContextProvider: CoroutineContextProvider,
    val sharedPreferences: SharedPreferences,
    val preferences: AppConfig
) : ViewModel() {
    val viewStateLiveData = MutableLiveData<DocumentAcceptViewState>()
    var documentList = mutableListOf<TermsAndConditions>()
    private var viewState = DocumentAcceptViewState()
    /**
     * Read once at construction from the stored first-launch flag, so later changes to that
     * preference don't alter the start screen.
     */
    private val hasAcceptedUpdatedTerms = LanguagePreferenceReader(sharedPreferences).isFirstLaunch()
    private val isPrivacyPolicyScreenSkipped = preferences.isSkipPrivacyPolicyScreen()

    init {
        // With separate screens, the privacy policy follows once the terms have been accepted.
        setViewState(
            DocumentAcceptViewState(
                screen = when {
                    // For example, with separate screens on, isFirstLaunch true and privacy not
                    // skipped the start is PRIVACY_POLICY_SCREEN; with the skip flag set it is
                    // TERMS_AND_CONDITIONS_SCREEN.
                    !preferences.isUseSeparateTermsAndPolicyScreens() -> Screen.DEFAULT_DOCUMENTS_SCREEN
                    hasAcceptedUpdatedTerms && !isPrivacyPolicyScreenSkipped -> Screen.PRIVACY_POLICY_SCREEN
                    else -> Screen.TERMS_AND_CONDITIONS_SCREEN
                }
            )
        )
    }

    fun showTermsAndConditions() {
        // copy keeps changeScene and changes only the screen; setting value must happen on the
        // main thread.
        viewStateLiveData.value = viewStateLiveData.value?.copy(screen = Screen.TERMS_AND_CONDITIONS_SCREEN)
    }

    fun showPrivacyPolicy() {
        viewStateLiveData.value = viewStateLiveData.value?.copy(screen = Screen.PRIVACY_POLICY_SCREEN)
    }

    /**
     * Returns the repository's Disposable, leaving the caller to keep or drop it.
     */
    fun acceptDocs(docs: List<String>): Disposable = termsRepository.acceptDocs(docs)

    /**
     * Runs the insert on the io context from coroutineContextProvider inside viewModelScope, so it
     * is cancelled when the view model is cleared.
     */
    fun insertUnacceptedDocuments(unacceptedDocs: List<TermsAndConditions>) = viewModelScope.launch(coroutineContextProvider.io) {
        termsRepository.insertUnacceptedDocuments(unacceptedDocs)
    }

    fun addDefaultDocuments(view: View) {
        // These type strings match the ones the controller looks up, so the entries stand in until
        // repository data arrives; lastUpdated is the current epoch second.
        documentList.add(
            TermsAndConditions(
                "",
                "",
                "Terms of Service",
                "0",
                0L,
                1L,
                title = view.resources.getString(R.string.terms_and_conditions),
                lastUpdated = AppClock.now().toEpochSecond()
            )
        )

        documentList.add(
            TermsAndConditions(
                "",
                "",
                "Privacy Policy",
                "0",
                0L,
                1L,
                title = view.resources.getString(R.string.privacy_policy),
                lastUpdated = AppClock.now().toEpochSecond()
            )
        )
    }

    private fun setViewState(viewState: DocumentAcceptViewState) {
        // Keeps a private copy alongside the published value.
        this.viewState = viewState
        viewStateLiveData.value = viewState
    }

    /**
     * Both getters delegate on every read, returning whatever the repository currently exposes.
     */
    val documents: LiveData<Resource<List<TermsAndConditions>>> get() = termsRepository.documents
    val unacceptedDocuments: LiveData<Resource<List<TermsAndConditions>>> get() = termsRepository.unacceptedDocuments

    data class DocumentAcceptViewState(
        val screen: Screen = Screen.DEFAULT_DOCUMENTS_SCREEN,
        val changeScene: Boolean = true
    )
}
