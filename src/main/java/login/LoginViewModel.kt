/*
 * Exposes login state, the user id and the login method to offer, backed by the auth client, user
 * repository and app config. Each read of preferredLoginType first moves any non-blank legacy
 * email and phone into the user settings and blanks the legacy keys, so each legacy value moves
 * only once. The config's login type then decides the method, and logout passes straight to the
 * auth client.
 */
package login

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.ViewModel
import app.config.AppConfig
import app.config.LoginType
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import settings.LegacyUserSettings

class LoginViewModel(
    private val authClient: AuthClient,
    private val legacyUserSettings: LegacyUserSettings,
    private val userSettings: UserSettingsProvider,
    private val userRepository: UserRepository,
    private val operatorLoginPreferenceUtil: AppConfig
) : ViewModel() {

    /**
     * Each read wraps the publisher in a new LiveData, so an observer should keep one instance.
     */
    val isLoggedIn: LiveData<Boolean>
        get() = LiveDataReactiveStreams.fromPublisher(authClient.isLoggedIn())

    companion object {
        private const val LEGACY_EMAIL_KEY = "EMAIL_ADDRESS"
        private const val LEGACY_PHONE_NUMBER_KEY = "PHONE_NUMBER"
    }

    private fun loadLegacyEmail() = legacyUserSettings.getString(LEGACY_EMAIL_KEY, "")

    private fun loadLegacyPhone() = legacyUserSettings.getString(LEGACY_PHONE_NUMBER_KEY, "")

    /**
     * A non-blank legacy email overwrites userSettings.userEmail; blanking the legacy key makes
     * later calls read userSettings alone.
     */
    private fun getEmail(): String {
        val email = loadLegacyEmail()
        if (email.isNotBlank()) {
            userSettings.userEmail = email
            legacyUserSettings.setString(LEGACY_EMAIL_KEY, "")
        }
        return userSettings.userEmail
    }

    /**
     * Same migration as getEmail, for the phone number.
     */
    private fun getPhone(): String {
        val phone = loadLegacyPhone()
        if (phone.isNotBlank()) {
            userSettings.userPhone = phone
            legacyUserSettings.setString(LEGACY_PHONE_NUMBER_KEY, "")
        }
        return userSettings.userPhone
    }

    val userId: LiveData<Long>
        get() = userRepository.userIdLiveData

    val preferredLoginType: LoginType
        get() {
            // Both getters run before the when, so the migration happens even when the config
            // fixes PHONE or EMAIL.
            val loginType = operatorLoginPreferenceUtil.getLoginType()
            val email = getEmail()
            val phone = getPhone()
            return when (loginType) {
                LoginType.PHONE -> {
                    LoginType.PHONE
                }

                LoginType.EMAIL -> {
                    LoginType.EMAIL
                }

                // Phone wins over email. For example, a blank phone and a saved email give EMAIL,
                // and when both are blank the result falls back to PHONE.
                LoginType.BOTH -> {
                    if (phone.isNotBlank()) {
                        LoginType.PHONE
                    } else if (email.isNotBlank()) {
                        LoginType.EMAIL
                    } else {
                        LoginType.PHONE
                    }
                }
            }
        }

    fun logout() {
        authClient.logout()
    }
}
