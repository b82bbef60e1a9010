package app.sms

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

sealed class SmsDisplayState

object SmsDisplayShown : SmsDisplayState()

object SmsDisplayHidden : SmsDisplayState()

/**
 * Whether the SMS sheet follows a new session: only where the zone sends SMS and only until the
 * user has saved SMS preferences once.
 */
class SmsDisplayRules(private val preferences: SharedPreferences) {
    private val _state = MutableLiveData<SmsDisplayState>()
    val state: LiveData<SmsDisplayState> = _state

    fun setEnabled(enabled: Boolean) {
        _state.value = if (enabled && !preferences.getBoolean(KEY_SAVED, false)) SmsDisplayShown else SmsDisplayHidden
    }

    fun setSaved() = preferences.edit().putBoolean(KEY_SAVED, true).apply()

    companion object {
        private const val KEY_SAVED = "sms_preferences_saved"
    }
}
