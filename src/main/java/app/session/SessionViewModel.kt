/*
 * Turns screen requests (load a session, send receipts, stop parking, submit a validation code,
 * load the user, update the email) into repository calls and merges every result into one
 * ViewState. Each request is a MutableLiveData of Event that init wires through
 * Transformations.switchMap to a repository LiveData. Each result goes to a callback that passes
 * the current state and an action to reducer.reduce, and setState stores and posts the new state.
 * Receipts, stop parking and validation read the session id from that stored state, so they do
 * nothing until a session has been loaded.
 */
package app.session

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Transformations
import app.config.AppConfig
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import app.ui.dialog.Event
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class SessionViewModel(
        private val sessionRepository: SessionRepository,
        private val userRepository: UserRepository,
        private val quoteRepository: QuoteRepository,
        private val walletRepository: WalletRepository,
        private val settingsRepository: AppSettingsRepository,
        private val appConfig: AppConfig
) : ViewModel() {

    private val viewState : MediatorLiveData<ViewState> = MediatorLiveData()
    private val reducer = TermsViewModel()
    /**
     * Copy of the latest state, updated at once. viewState is filled by postValue, so its value
     * can lag behind and should not be used as the input to reduce.
     */
    private var state: ViewState = ViewState()

    /**
     * Each request stream holds an Event, and the source functions below read it with
     * getContentIfNotHandled.
     */
    private val sessionRequest: MutableLiveData<Event<Long>> = MutableLiveData()
    private val userRequest = MutableLiveData<Event<Unit>>()
    private val receiptRequest = MutableLiveData<Event<Long>>()
    private val stopParkingRequest = MutableLiveData<Event<Long>>()
    private val validationRequest: MutableLiveData<Event<ValidationRequest>> = MutableLiveData()
    private val emailRequest = MutableLiveData<Event<String>>()

    init {

        viewState.addSource(settingsRepository.loadSettings(true), this::onSettingsLoaded)

        // When a source function returns null, switchMap drops the previous repository LiveData
        // and adds nothing, so an event that was already handled does not start a new call.
        viewState.addSource(Transformations.switchMap(sessionRequest, this::sessionSource), this::onSessionLoaded)

        viewState.addSource(Transformations.switchMap(receiptRequest, this::receiptSource), this::onReceiptsSent)

        viewState.addSource(Transformations.switchMap(stopParkingRequest, this::stopParkingSource),
                this::onStopParkingResult)

        viewState.addSource(Transformations.switchMap(validationRequest, this::validationSource),
                this::onValidationResult)

        viewState.addSource(Transformations.switchMap(userRequest, this::userSource), this::onUserLoaded)

        viewState.addSource(Transformations.switchMap(emailRequest, this::emailSource), this::onEmailUpdated)

    }

    /**
     * Calls sessionRepository.get only when the event still has content. Otherwise it returns
     * null.
     */
    private fun sessionSource(it: Event<Long>): LiveData<Resource<Session>>? {
        val content = it.getContentIfNotHandled()
        var data: LiveData<Resource<Session>>? = null
        if (content != null) {
            data = sessionRepository.get(content)
        }
        return data
    }

    private fun onSessionLoaded(resource: Resource<Session>) {
        setState(
            reducer.reduce(
                state,
                TermsViewModel.ViewStateAction.SessionLoaded(resource)
            )
        )
    }

    private fun receiptSource(it: Event<Long>): LiveData<Resource<Any>>? {
        val content : Long? = it.getContentIfNotHandled()
        var data: LiveData<Resource<Any>>? = null
        if (content != null) {
            data = sessionRepository.sendReceipts(content)
        }
        return data
    }

    private fun onReceiptsSent(response: Resource<Any>) {
        setState(reducer.reduce(
                state,
                TermsViewModel.ViewStateAction.ReceiptsSent(response)
        ))

    }

    /**
     * Never returns null. A missing or non-positive id, such as 0, gives a new LiveData that posts
     * an ERROR Resource with Resource.Error(500), so onStopParkingResult still receives a result.
     */
    private fun stopParkingSource(it: Event<Long>): LiveData<Resource<SessionService.StopResponse>> {
        val content : Long? = it.getContentIfNotHandled()
        var data: LiveData<Resource<SessionService.StopResponse>>
        if (content != null && content > 0)
            data = sessionRepository.stopParking(content)
        else {
            data = MutableLiveData<Resource<SessionService.StopResponse>>()
            data.postValue(Resource(Status.ERROR, null, null, Resource.Error(500)))
        }

        return data
    }

    /**
     * The field is set before posting, so a second reduce that runs before the post is delivered
     * still builds on this state. When several posts happen before the main thread runs, observers
     * may see only the last one.
     */
    private fun setState(newState: ViewState) {
        state = newState
        viewState.postValue(newState)
    }

    private fun onStopParkingResult(resource: Resource<SessionService.StopResponse>) {
        setState(
            reducer.reduce(
                state,
                TermsViewModel.ViewStateAction.StopParkingResult(resource)
            )
        )
    }

    private fun validationSource(event: Event<ValidationRequest>) : LiveData<Resource<Session>>? {
        val request = event.getContentIfNotHandled()
        return if (request != null)
            sessionRepository.addValidationCodeToActiveSession(
                    sessionId = request.sessionId,
                    validationCode = request.validationCode
            )
        else null
    }

    private fun onValidationResult(resource: Resource<Session>) {
        setState(
            reducer.reduce(
                state,
                TermsViewModel.ViewStateAction.ValidationSubmitted(resource)
            )
        )
    }

    /**
     * Ignores the event and its handled flag, so every value set on userRequest starts a new load.
     */
    private fun userSource(event: Event<Unit>): LiveData<Resource<User>>? {
        return userRepository.load()
    }

    private fun onUserLoaded(resource: Resource<User>) {
        setState(reducer.reduce(
                state,
                TermsViewModel.ViewStateAction.UserLoaded(resource)
        ))
    }

    /**
     * An email that was already handled returns null, so no second update is sent.
     */
    private fun emailSource(event:Event<String>) : LiveData<Resource<UserService.UserUpdates>>? {
        val email = event.getContentIfNotHandled()
        return if (email != null) userRepository.update(UserService.UserUpdates(email = email))
        else null
    }

    private fun onEmailUpdated(resource: Resource<UserService.UserUpdates>) {
        setState(reducer.reduce(
                state,
                TermsViewModel.ViewStateAction.EmailUpdated(resource)
        ))
        // Runs on every emission of the update, whatever its status, so the user is reloaded after
        // each one.
        loadUser()
    }

    /**
     * Emissions that are LOADING or have null data are skipped, so a settings failure without data
     * leaves the state unchanged.
     */
    private fun onSettingsLoaded(resource : Resource<AppSettings>) {
        if (resource.status != Status.LOADING) {
            resource.data?.let {
                setState(
                    reducer.reduce(
                        state,
                        TermsViewModel.ViewStateAction.SettingsLoaded(it)
                    )
                )
            }
        }

    }

    /**
     * Does nothing if no session with an id has been loaded. With session id 42 and code "X", it
     * posts ValidationRequest(42, "X").
     */
    fun submitValidationCode(validationCode : String) {
        val sessionId : Long? = state.session?.peekContent()?.data?.id
        if (sessionId != null)
            validationRequest.postValue(
                    Event(ValidationRequest(sessionId = sessionId, validationCode = validationCode)))
    }

    /**
     * A null or empty phrase falls back to the configured location label. For example, "" returns
     * appConfig.getLocationLabel(context).
     */
    fun resolveLocationPhrase(context: Context): String {
        val locationLabel = appConfig.getLocationLabel(context)
        val phrase = state.locationPhrase
        return if (phrase.isNullOrEmpty()) {
            locationLabel
        } else {
            phrase
        }
    }

    /**
     * Uses setValue, so it must be called on the main thread. loadUser, sendReceipts, stopParking
     * and updateEmail follow the same rule.
     */
    fun loadSession(sessionId : Long) {

        sessionRequest.value = Event(sessionId)
    }

    /**
     * Exposes the merged state. Observers start the settings load and the wired switchMap chains,
     * because MediatorLiveData only observes its sources while it is active.
     */
    fun getViewState(): MediatorLiveData<ViewState> {
        return viewState
    }

    fun loadUser() {
        userRequest.value = Event(Unit)
    }

    /**
     * Does nothing until a loaded session with an id is in the state.
     */
    fun sendReceipts() {
        val content = state.session?.peekContent()?.data?.id
        if (content != null)
            receiptRequest.value = Event(content)

    }

    /**
     * singleZone is true whenever appConfig.getSingleZone() returns a non-null value.
     */
    fun refreshOperatorLogin(context : Context) {
        setState(
                reducer.reduce(state,
                        TermsViewModel.ViewStateAction.OperatorLoginChecked(
                            TermsViewModel.OperatorLoginState(
                                singleZone = appConfig.getSingleZone() != null
                            )
                        )
                )
        )
    }

    fun stopParking() {
        val content = state.session?.peekContent()?.data?.id
        if (content != null)
            stopParkingRequest.value = Event(content)

    }

    fun updateEmail(email: String) {
        emailRequest.value = Event(email)
    }

    /**
     * Immutable snapshot built by the reducer. Request results are wrapped in Event, and the flags
     * keep their defaults until an action sets them.
     */
    data class ViewState(
            val session: Event<Resource<Session>>? = null,
            val user: Event<Resource<User>>? = null,
            val receiptRequest: Event<Resource<Any>>? = null,
            val extensionRequest: Event<Resource<Wallet>>? = null,
            val stopParkingRequest: Event<Resource<SessionService.StopResponse>>? = null,
            val addValidationRequest: Event<Resource<Session>>? = null,
            val updateEmailRequest: Event<Resource<UserService.UserUpdates>>? = null,
            val resourcesEnabled: Boolean? = null,
            val isSingleZone: Boolean = false,
            val inAppLinksEnabled: Boolean = false,

            val locationPhrase: String? = null

    )

    /**
     * Pairs the active session id with the code that submitValidationCode sends through
     * validationRequest.
     */
    data class ValidationRequest(val sessionId: Long, val validationCode: String)
}
