/*
 * Exposes the signed-in user as LiveData fed by the user repository. It saves profile changes
 * while publishing a saving flag and one-time error kinds, and it passes account deletion and sign
 * out on to their services. In updateUser, saving is raised, the update call is awaited until it
 * leaves LOADING, and then either the user is reloaded into the same user LiveData or the
 * failure's HTTP code is mapped to a ProfileError. phoneCountryIso reads the current user value to
 * pick a region for phone input.
 */
package app.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.config.AppConfig
import app.ui.dialog.SingleLiveEvent
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.toResource
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService

/**
 * The profile: the signed-in user's names, phone and e-mail, their saving, and the account's sign
 * out and deletion.
 */
class ProfileViewModel(
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository,
    private val profileService: ProfileService,
    private val authClient: AuthClient,
    private val appConfig: AppConfig
) : ViewModel() {

    /**
     * SPLIT_ACCOUNT_ERROR: the phone or e-mail belongs to another account (HTTP 409).
     */
    enum class ProfileError { SERVER_ERROR, INVALID_INPUT, SPLIT_ACCOUNT_ERROR }

    private val user = MediatorLiveData<User>()
    private val saving = MutableLiveData(false)
    private val errors = SingleLiveEvent<ProfileError>()
    /**
     * A plain field, not LiveData. It is only set through setHasCards and read back through
     * hasCards.
     */
    private var hasCards = false
    private val phoneUtil = PhoneNumberUtil.getInstance()

    init {
        val source = userRepository.load()
        // Only resources that carry data update user, so a loading or error state without data
        // keeps the last known user.
        user.addSource(source) { resource -> resource.data?.let { user.value = it } }
    }

    fun user(): LiveData<User> = user

    fun saving(): LiveData<Boolean> = saving

    fun errors(): LiveData<ProfileError> = errors

    fun cards(): LiveData<Resource<List<Card>>> = cardRepository.getAll()

    fun hasCards() = hasCards

    fun setHasCards(hasCards: Boolean) {
        this.hasCards = hasCards
    }

    /**
     * True once the server has taken the changes; the user is loaded again then.
     */
    fun updateUser(updates: UserService.UserUpdates): LiveData<Boolean> {
        val result = MediatorLiveData<Boolean>()
        saving.value = true
        val call = userRepository.update(updates)
        result.addSource(call) { resource ->
            if (resource.status == Status.LOADING) return@addSource
            result.removeSource(call)
            saving.value = false
            if (resource.status == Status.SUCCESS) {
                val reload = userRepository.load(true)
                // The reload becomes one more source of user, next to the one from init. Each
                // successful save adds another, and any of them that carries data overwrites the
                // value.
                user.addSource(reload) { loaded -> loaded.data?.let { user.value = it } }
                result.value = true
            } else {
                // 409 is tested before the 4xx range, so it maps to SPLIT_ACCOUNT_ERROR. For
                // example, 422 gives INVALID_INPUT, while 500 or a missing code gives
                // SERVER_ERROR.
                errors.value = when (resource.error?.code) {
                    409 -> ProfileError.SPLIT_ACCOUNT_ERROR
                    in 400..499 -> ProfileError.INVALID_INPUT
                    else -> ProfileError.SERVER_ERROR
                }
                result.value = false
            }
        }
        return result
    }

    fun deleteAccount(): LiveData<Resource<Unit>> = profileService.deleteAccount().toResource()

    fun signOut() = authClient.logout()

    fun selectedCountryIso(): String = phoneCountryIso()

    /**
     * The country of the user's phone number, else the app's country.
     */
    fun phoneCountryIso(): String {
        // With no loaded user, or a user with no phone, the app's configured country is returned
        // directly.
        val phone = user.value?.phone ?: return appConfig.getCountryIso()
        return try {
            // The app's country is the default region for numbers written without a + prefix. A
            // number that parses but maps to no region also falls back to it.
            phoneUtil.getRegionCodeForNumber(phoneUtil.parse(phone, appConfig.getCountryIso())) ?: appConfig.getCountryIso()
        } catch (e: NumberParseException) {
            appConfig.getCountryIso()
        }
    }
}
