/*
 * Loads SMS preferences and the user in parallel and turns them into one screen state, then saves
 * edits back. The init block feeds both loads into one MediatorLiveData and keeps each latest
 * result in a field. publish() waits until neither result is loading, then emits LoadingFinished
 * and one result state. saveProfile() sends the form with any session id set through setSessionId
 * or setSessionInfo. It emits LoadingFinished, then either DismissState or ServerErrorState.
 */
package app.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import app.config.AppConfig
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.toResource
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.userType

/**
 * Loads and saves the SMS preferences. The number shown is the stored SMS number, or the
 * account's own one when none is stored.
 */
class SmsPreferencesViewModel(
    private val service: SmsPreferencesService,
    private val userRepository: UserRepository,
    private val appConfig: AppConfig,
    private val rules: SmsDisplayRules
) : ViewModel() {

    /**
     * Observers read this through getState(). The loads in init and each save push states here, in
     * the order they happen.
     */
    private val state = MediatorLiveData<SmsPreferenceState>()
    /**
     * Sent with the next save. It is null until a caller sets a valid id.
     */
    private var sessionId: Long? = null
    private var preferences: Resource<SmsPreferencesService.SmsPreferences>? = null
    private var user: Resource<User>? = null
    private val phoneUtil = PhoneNumberUtil.getInstance()

    init {
        state.value = LoadingStarted
        val preferencesSource = service.get().toResource()
        // Each source is removed once it settles, so a later emission cannot re-run publish() and
        // overwrite a state the user has moved on from.
        state.addSource(preferencesSource) {
            preferences = it
            if (it.status != Status.LOADING) state.removeSource(preferencesSource)
            publish()
        }
        val userSource = userRepository.load()
        state.addSource(userSource) {
            user = it
            if (it.status != Status.LOADING) state.removeSource(userSource)
            publish()
        }
    }

    fun setSessionId(sessionId: Long) {
        // An id of zero or below clears the id instead of being sent.
        this.sessionId = sessionId.takeIf { it > 0 }
    }

    fun setSessionInfo(sessionInfo: SessionInfo?) {
        // A null sessionInfo keeps the current id. A non-null one overwrites it without the
        // positive check that setSessionId makes.
        sessionInfo?.let { sessionId = it.sessionId }
    }

    fun getDefaultIso(): String? = appConfig.getCountryIso()

    fun getState(): LiveData<SmsPreferenceState> = state

    fun saveProfile(profile: ProfileViewModel) {
        // A blank phone never reaches the server. Only PhoneRequiredError is emitted.
        if (profile.phone.isBlank()) {
            state.value = PhoneRequiredError
            return
        }
        state.value = LoadingStarted
        val call = service.update(SmsPreferencesService.SmsPreferences(profile.phone, profile.countryCode, profile.receipts, profile.reminders, sessionId)).toResource()
        state.addSource(call) {
            // Loading emissions are skipped, and the source stays attached until a final result
            // arrives.
            if (it.status == Status.LOADING) return@addSource
            state.removeSource(call)
            state.value = LoadingFinished
            if (it.status == Status.SUCCESS) {
                // Marked as saved only on success. Any other final status shows the server error
                // and leaves the screen open.
                rules.setSaved()
                state.value = DismissState
            } else {
                state.value = ServerErrorState
            }
        }
    }

    /**
     * Once both loads are done: loading ends, then what was loaded, so a returning screen finds
     * the preferences as the last state.
     */
    private fun publish() {
        // Both fields must be set and settled before anything is emitted. The first load to finish
        // just waits here for the other.
        val preferences = preferences ?: return
        val user = user ?: return
        if (preferences.status == Status.LOADING || user.status == Status.LOADING) return
        state.value = LoadingFinished
        // Only a double failure is an error. If only the preferences fail, stored is null and the
        // user's own number is shown instead.
        if (preferences.status == Status.ERROR && user.status == Status.ERROR) {
            state.value = ServerErrorState
            return
        }
        val userType = user.data?.userType
        val stored = preferences.data
        if (stored != null && !stored.phone.isNullOrEmpty()) {
            state.value = PreferencesLoaded(userType, regionOf(stored.countryCode), stored.phone, stored.receiptsEnabled, stored.remindersEnabled)
        } else {
            // If the user load failed too, phone is "". Parsing it throws, so the region is null
            // and the number is empty.
            val phone = user.data?.phone.orEmpty()
            val parsed = try {
                phoneUtil.parse(phone, getDefaultIso())
            } catch (e: NumberParseException) {
                null
            }
            state.value = PhoneNumberLoaded(userType, parsed?.let { phoneUtil.getRegionCodeForNumber(it) }, parsed?.nationalNumber?.toString().orEmpty())
        }
    }

    /**
     * "+1" gives "US"; an unknown code gives null.
     */
    private fun regionOf(countryCode: String?): String? =
        countryCode?.trimStart('+')?.toIntOrNull()?.let { phoneUtil.getRegionCodeForCountryCode(it) }?.takeIf { it != "ZZ" }
}
