/*
 * Decides which splash state the screen shows by combining two asynchronous inputs. One is app
 * settings, which say whether an update is required. The other is auto-login info read from secure
 * preferences after the initial token request, which may trigger an email/PIN authentication. Each
 * input writes nullable flags and calls applyState, which stays silent until enough flags are
 * known, so either input may arrive first. Analytics events go out on the separate events
 * LiveData. pin, temporaryPassword and authMethod keep the credentials the fragment forwards after
 * a failed auto-login.
 */
package io.parking.core.ui.scenes.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import preferences.SecurePreferences
import app.settings.AppSettings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import app.settings.AppSettingsRepository
import update.UpdateChecker

class SplashViewModel(
    appSettingsRepository: AppSettingsRepository,
    private val termsRepo: TermsAndConditionsRepository,
    private val updateChecker: UpdateChecker,
    private val authClient: AuthClient,
    private val userRepository: UserRepository,
    tokenClient: TokenClient,
    securePreferences: SecurePreferences
) : ViewModel() {

    val state = MediatorLiveData<SplashState>()
    /**
     * Defaults to PHONE and switches to EMAIL once an auto-login attempt starts.
     */
    var authMethod: AuthService.Method = AuthService.Method.PHONE
        private set
    var pin: String = ""
        private set
    var temporaryPassword: String = ""
        private set

    private var loggedInDisposable: Disposable? = null
    private var authDisposable: Disposable? = null

    /**
     * Null means not yet known; applyState reads null as a reason to wait or to skip a branch.
     */
    private var updateRequired : Boolean? = null
    private var authenticated: Boolean? = null
    private var facebookLogin: Boolean? = null
    private var enterPin: Boolean? = null
    private var pinFailed: Boolean? = null

    /**
     * Values are posted, so if several are posted before the main thread runs, observers only
     * receive the last one.
     */
    val events: MutableLiveData<SplashEvent> = MutableLiveData()

    enum class SplashState {
        PASS, PASS_FB, PASS_PIN_FAILED, LOADING, UPDATE_REQUIRED, ENTER_PIN
    }

    /**
     * params belongs to the enum constant, so postMissingKeys clears the flags of an earlier call
     * before it sets its own.
     */
    enum class SplashEvent(val event: String, val params: MutableMap<String, Boolean>? = null) {
        FACEBOOK_LOGIN(event = "upgrade_auto_login_facebook"),
        AUTO_LOGIN_SUCCESS(event = "upgrade_auto_login_success"),
        AUTO_LOGIN_FAIL(event = "upgrade_auto_login_failed"),
        AUTO_LOGIN_MISSING_KEYS(
            event = "upgrade_auto_login_missing_keys",
            params = mutableMapOf(
                "pp_verified_parker" to false,
                "user_pin" to false,
                "phone" to false,
                "email" to false
            )
        )
    }

    init {
        // LOADING is set before any source is added, so the first delivered state is always the
        // loading scene.
        state.setValue(SplashState.LOADING)
        state.addSource(appSettingsRepository.loadSettings()) { onSettingsLoaded(it) }
        // Each emission of the token request switches to a fresh auto-login info LiveData. The
        // token resource itself is ignored, so it only controls when the preferences are read.
        state.addSource(Transformations.switchMap(
            LiveDataReactiveStreams.fromPublisher(tokenClient.requestInitial().subscribeOn(Schedulers.io()))
        ) {
            observeSecurePreferences(securePreferences, it)
        }, this::onAutoLoginInfo)
    }

    fun loadUser(): LiveData<Resource<User>> {
        return userRepository.load()
    }

    /** Refreshes the terms documents with the current logged-in state. */
    fun checkLoggedIn() {
        // The check runs on the io scheduler and delivers on the main thread. doFinally disposes
        // the stored subscription after either success or error.
        loggedInDisposable = authClient.isLoggedIn()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(this::disposeLoginCheck)
            .subscribe(this::updateTerms, this::logError)
    }

    private fun disposeLoginCheck() {
        loggedInDisposable?.dispose()
    }


    private fun updateTerms(loggedIn: Boolean) {
        termsRepo.updateAllDocuments(loggedIn)
    }

    private fun logError(e: Throwable) {
        Timber.e(e)
    }

    private fun onSettingsLoaded(resource: Resource<*>?) {
        if (resource != null) {
            // LOADING and empty successful resources change nothing, so the screen keeps waiting.
            if (resource.status == Status.SUCCESS && resource.data != null) {
                val settings = resource.data as AppSettings?
                updateRequired = updateChecker.isUpdateRequired(
                    settings!!.minVersion,
                    settings.configTtl,
                    settings.forceUpgradeVersions
                )
                applyState(updateRequired, authenticated, facebookLogin, enterPin)
            } else if (resource.status == Status.ERROR) {
                // A settings error counts as no update required, so the splash can still move on.
                updateRequired = false
                applyState(updateRequired, authenticated, facebookLogin, enterPin)
            }
        }
    }

    private fun observeSecurePreferences(
        securePreferences: SecurePreferences,
        resource: Resource<*>?
    ): LiveData<SecurePreferences.AutoLoginInfo> {
        return securePreferences.autoLoginInfo()
    }

    private fun onAutoLoginInfo(info: SecurePreferences.AutoLoginInfo) {
        // Facebook accounts skip authentication. A blank PIN or temporary password cannot
        // authenticate, so it passes straight through. Only a full pair is sent to authenticate.
        if (info.isFacebook) {
            authenticated = false
            facebookLogin = true
            enterPin = false
            applyState(updateRequired, authenticated, facebookLogin, enterPin)
        } else if ((info.pin.isBlank() || info.temporaryPassword.isBlank())) {
            authenticated = false
            facebookLogin = false
            enterPin = false
            applyState(updateRequired, authenticated, facebookLogin, enterPin)
            postMissingKeys(info)
        } else {
            facebookLogin = false
            authenticateAutoLogin(info)
        }
    }

    private fun authenticateAutoLogin(info: SecurePreferences.AutoLoginInfo) {
        temporaryPassword = info.temporaryPassword
        pin = info.pin
        authMethod = AuthService.Method.EMAIL
        // Any earlier attempt is disposed so that a new token emission never leaves two
        // authentications racing. The email argument is empty.
        authDisposable?.dispose()
        authDisposable = authClient.authenticate(AuthService.Method.EMAIL,"", info.pin, info.temporaryPassword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAuthSuccess() }, { onAuthError(info, it) })
    }

    private fun onAuthSuccess() {
        authenticated = true
        enterPin = false
        applyState(updateRequired, authenticated, facebookLogin, enterPin)
    }

    private fun onAuthError(info: SecurePreferences.AutoLoginInfo, e: Throwable) {
        authenticated = false
        val reason = e.message
        // The outcome is chosen by matching the error message exactly. This path is only reached
        // with a non-blank temporary password, so the last branch always sets enterPin to true.
        if (reason == "pinNotAvailable") {
            enterPin = true

        } else if(reason == "Failed to retrieve account information for parker") {
            pinFailed = true

        }
        else {
            enterPin = !info.temporaryPassword.isBlank()
        }
        events.postValue(SplashEvent.AUTO_LOGIN_FAIL)
        // pinFailed is passed explicitly here, so PASS_PIN_FAILED takes priority over every other
        // state.
        applyState(updateRequired, authenticated, facebookLogin, enterPin, pinFailed)
    }

    private fun postMissingKeys(info: SecurePreferences.AutoLoginInfo) {
        // All flags are reset first because the map lives on the shared enum constant. "phone" and
        // "email" stay false.
        SplashEvent.AUTO_LOGIN_MISSING_KEYS.params?.replaceAll { _, _ -> false }
        // A whitespace-only value took the missing-keys branch above but sets no flag here,
        // because only exactly empty strings are flagged.
        if (info.pin == "") {
            SplashEvent.AUTO_LOGIN_MISSING_KEYS.params?.put("user_pin", true)
        }
        if (info.temporaryPassword == "") {
            SplashEvent.AUTO_LOGIN_MISSING_KEYS.params?.put("pp_verified_parker", true)
        }
        events.postValue(SplashEvent.AUTO_LOGIN_MISSING_KEYS)
    }

    /**
     * Maps the flags to a state. For example, update=false, auth=false, facebook=false and
     * enterPin=true gives ENTER_PIN, while update=true with any known auth gives UPDATE_REQUIRED.
     * With update still null, nothing is set.
     */
    fun applyState(
        updateRequired: Boolean?,
        authenticated: Boolean?,
        facebookLogin: Boolean?,
        enterPin: Boolean?,
        pinFailed: Boolean? = false
    ) {
        // Checked before the null guard, so a failed PIN wins even while other flags are unknown.
        if (pinFailed == true) {
            state.setValue(SplashState.PASS_PIN_FAILED)
        } else if (enterPin == null || facebookLogin == null) {
            return
        } else if (updateRequired == true && authenticated != null) {
            state.setValue(SplashState.UPDATE_REQUIRED)
        } else if (updateRequired == false && authenticated == false) {
            if (facebookLogin) {
                state.setValue(SplashState.PASS_FB)
                events.postValue(SplashEvent.FACEBOOK_LOGIN)
            } else if (enterPin) {
                state.setValue(SplashState.ENTER_PIN)
            } else {
                state.setValue(SplashState.PASS)
            }
        } else if (updateRequired == false && authenticated == true) {
            state.setValue(SplashState.PASS)
            events.postValue(SplashEvent.AUTO_LOGIN_SUCCESS)
        }
    }
}
