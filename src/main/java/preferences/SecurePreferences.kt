package preferences

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The sign-in keys that an earlier version of the app stored for its automatic sign-in: the PIN,
 * the verified parker's temporary password, and whether the account signed in with Facebook.
 */
class SecurePreferences(private val preferences: SharedPreferences) {

    data class AutoLoginInfo(val isFacebook: Boolean, val pin: String, val temporaryPassword: String)

    fun autoLoginInfo(): LiveData<AutoLoginInfo> = MutableLiveData(
        AutoLoginInfo(
            preferences.getBoolean(KEY_FACEBOOK, false),
            preferences.getString(KEY_PIN, "") ?: "",
            preferences.getString(KEY_TEMPORARY_PASSWORD, "") ?: ""
        )
    )

    companion object {
        const val KEY_FACEBOOK = "is_facebook_login"
        const val KEY_PIN = "user_pin"
        const val KEY_TEMPORARY_PASSWORD = "pp_verified_parker"
    }
}
