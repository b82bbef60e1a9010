/*
 * Builds one screen state from three streams (cards, wallets and the user) plus a Google Pay flag.
 * Each load call adds its repository's LiveData as a source of the MediatorLiveData. Every
 * emission goes with the latest state to PaymentReducer, and the result replaces currentState and
 * is published. A separate call reads the feature flag from settings off the main thread and
 * reports it back on the main context.
 */
package app.payments

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.coroutines.CoroutineContextProvider
import app.settings.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import kotlinx.coroutines.launch

class CardListViewModel(
    private val coroutineContextProvider: CoroutineContextProvider,
    private val repository: CardRepository,
    private val userRepository: UserRepository,
    private val walletRepository: WalletRepository,
    val appSettingsRepository: AppSettingsRepository
) : ViewModel() {

    data class ViewState(
        val availableCards: Resource<List<Card>>? = null,
        val availableWallets: Resource<List<Wallet>>? = null,
        val user: Resource<User>? = null,
        val hasGPay: Boolean = false
    )

    /**
     * Has no value until the first load result or setGPayAvailable, so observers see nothing
     * before then.
     */
    val state = MediatorLiveData<ViewState>()
    private var currentState = ViewState()
    private val stateMapper = PaymentReducer()

    fun loadCards() {
        state.addSource(repository.getAll()) { onCardsLoaded(it) }
    }

    fun loadWallets() {
        state.addSource(walletRepository.getWallets()) { onWalletsLoaded(it) }
    }

    fun loadUser() {
        state.addSource(userRepository.load(true)) { onUserLoaded(it) }
    }

    private fun onCardsLoaded(resource: Resource<List<Card>>?) {
        // Null emissions are dropped, so the screen keeps its last state.
        resource?.let {
            updateState(stateMapper.reduce(currentState, PaymentReducer.Companion.CardsFetchedAction(it)))
        }
    }

    private fun onWalletsLoaded(resource: Resource<List<Wallet>>?) {
        resource?.let {
            updateState(stateMapper.reduce(currentState, PaymentReducer.Companion.WalletsFetchedAction(it)))
        }
    }

    private fun onUserLoaded(resource: Resource<User>?) {
        resource?.let {
            updateState(stateMapper.reduce(currentState, PaymentReducer.Companion.UserFetchedAction(it)))
        }
    }

    /**
     * Every change goes through here so that currentState and state.value never differ, and the
     * next reduce starts from what was published.
     */
    private fun updateState(viewState: ViewState) {
        currentState = viewState
        state.value = currentState
    }

    /**
     * Settings are fetched on the io context and the flag is handed to returnBody on the main
     * context; the returned Job is cancelled along with viewModelScope.
     */
    fun isAddNewPaymentButtonDisabled(returnBody: (Boolean) -> Unit) = viewModelScope.launch(coroutineContextProvider.io) {
        val settings = appSettingsRepository.fetchSettingsAsync(true)
        val flag = settings.featureFlags
        viewModelScope.launch(coroutineContextProvider.main) {
            returnBody(flag.isEnabled)
        }
    }

    /**
     * Keeps all loaded resources and changes only hasGPay.
     */
    fun setGPayAvailable(available: Boolean) {
        updateState(currentState.copy(hasGPay = available))
    }
}
