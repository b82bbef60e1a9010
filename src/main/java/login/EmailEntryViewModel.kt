/*
 * Backs the email-entry screen: it reads and stores the saved email, reports from config whether
 * phone login is also offered, and turns the auth client's token request into a Boolean LiveData.
 * While mapping each Resource emission it also posts to loadingState for the button spinner and,
 * on errors, to viewState, which the controller observes to show an input or server error.
 */
package login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.config.AppConfig
import app.config.LoginType
import app.crash.CrashReporter
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.usersettings.UserSettingsProvider
import javax.inject.Inject
import login.FindParkingViewModel.ViewState

class EmailEntryViewModel @Inject constructor(
    private val authClient: AuthClient,
    private val userSettings: UserSettingsProvider,
    private val operatorLoginPreferenceUtil: AppConfig,
    private val crashlyticsCrashReporter: CrashReporter
) : ViewModel() {

    /**
     * Set by mapLoginResource on every emission; null until a request starts.
     */
    val loadingState = MutableLiveData<Boolean>()
    val viewState = MutableLiveData<ViewState>()

    fun getSavedEmail(): String = userSettings.userEmail

    fun isBothMethodsEnabled(): Boolean = operatorLoginPreferenceUtil.getLoginType() == LoginType.BOTH

    fun clearViewState() {
        // Observers skip null, so the old error is dropped; postValue applies later on the main
        // thread, not at once.
        this.viewState.postValue(null)
    }

    fun requestEmailLogin(email: String): LiveData<Boolean?> {
        clearViewState()
        logMessage(email)
        // Transformations.map runs mapLoginResource only while the returned LiveData is observed,
        // so the loading and error side effects depend on the controller observing it.
        return Transformations.map(this.authClient.requestInitialToken(AuthService.Method.EMAIL, email)) { it: Resource<*>? -> this.mapLoginResource(it) }
    }

    // The address is personal data, so the breadcrumb names only the step.
    private fun logMessage(email: String) {
        crashlyticsCrashReporter.log("email login requested")
    }

    fun saveEmail(email: String) {
        userSettings.setUserEmail(email)
    }

    private fun mapLoginResource(resource: Resource<*>?): Boolean? {
        when (resource?.status) {
            Status.LOADING -> {
                loadingState.postValue(true)
                return false
            }
            Status.SUCCESS -> {
                loadingState.postValue(false)
                return true
            }
            Status.ERROR -> {
                loadingState.postValue(false)
                // A 400 or 404 posts INPUT and a 500 posts SERVER, both returning false; an ERROR
                // with no error object returns null and posts nothing.
                return resource?.error?.let { error ->
                    if (error.code == 400 || error.code == 404) {
                        // we got a 400 or 404, which likely indicates an invalid email address
                        viewState.postValue(ViewState.INPUT)
                    } else {
                        viewState.postValue(ViewState.SERVER)
                    }
                    false
                }
            }
            else -> {
                // A null resource or any other status stops the spinner and reports failure.
                loadingState.postValue(false)
                return false
            }
        }
    }
}
