/*
 * A ViewModel that loads a quote and then starts or extends a parking session for it. Setting a
 * quote id feeds liveQuoteId, which switches quote to the repository's quote, and each non-null
 * quote reloads cards. Setting a session id switches sessionResource the same way. The start,
 * extend and recharge methods all read quote.value, which LiveData fills only while quote is
 * observed; until then they return AbsentLiveData or 0. Each session call mirrors a LOADING status
 * into loadingState, and after a session is created its id goes to the coordinator, whose state is
 * exposed as afterSessionState.
 */
package app.checkout.payment

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import app.payments.options.PaymentMethod

import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.getWalletOption
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

import payment.WalletPaymentMethod

import java.util.Locale

import kotlin.math.ceil

class SessionStartViewModel(
    private val quoteRepository: QuoteRepository,
    private val cardRepository: CardRepository,
    private val sessionRepository: SessionRepository,
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository,
    private val settingsProvider: UserSettingsProvider,
    private val afterSessionCreatedCoordinator: PromptStateCoordinator
) : ViewModel() {

    /**
     * Set only by setQuoteId, and updated at once, while liveQuoteId gets its value later because
     * it is posted.
     */
    var quoteId: Long? = null
        private set
    var promoCode: String? = null

    private val liveQuoteId = MutableLiveData<Long>()
    private val liveSessionId = MutableLiveData<Long>()
    /**
     * Stays null until setLocation is called; the session calls then pass null longitude and
     * latitude.
     */
    private var location: Location? = null

    val sessionResource: LiveData<Resource<Session>>
    val quote: LiveData<Quote>
    /**
     * Starts false and is switched on or off by the mapping in every start, extend and
     * active-session call.
     */
    val loadingState: MutableLiveData<Boolean>
    val afterSessionState: LiveData<PromptState>
        get() = afterSessionCreatedCoordinator.state

    init {
        // Each new session id drops the previous repository source and observes
        // sessionRepository.get for the new id.
        sessionResource = Transformations.switchMap(liveSessionId) { sessionId ->
            sessionRepository.get(sessionId)
        }

        quote = Transformations.switchMap(liveQuoteId) {
            // A missing id falls back to AbsentLiveData instead of querying the repository.
            if (it == null) {
                AbsentLiveData.create()
            } else {
                quoteRepository.getQuote(it)
            }
        }

        // postValue is asynchronous, so loadingState holds no value until the main thread
        // dispatches this.
        loadingState = MutableLiveData<Boolean>().apply { postValue(false) }
    }

    /**
     * Declared after init because properties initialise in order, and quote must already be
     * assigned here; every non-null quote refetches all cards.
     */
    val cards: LiveData<Resource<List<Card>>> = Transformations.switchMap(quote) {
        if (it == null) {
            return@switchMap AbsentLiveData.create<Resource<List<Card>>>()
        }
        cardRepository.getAll()
    }

    fun loadUser(force: Boolean): LiveData<Resource<User?>> = userRepository.load(force)

    /**
     * Reads and writes pass straight through to settingsProvider, with nothing cached here.
     */
    var lastUsedCard: Long?
        get() = settingsProvider.lastUsedCard
        set(value) {
            settingsProvider.lastUsedCard = value
        }

    fun getCard(id: Long): LiveData<Resource<Card>> = cardRepository.getCardById(id)

    /**
     * Non-wallet methods need no recharges. For pre-auth, the target is the first payment option's
     * adjustments; otherwise it is the first wallet option's total. For example, a balance of 5, a
     * total of 23 and a recharge of 10 leave 18, so ceil(1.8) gives 2.
     */
    fun getRechargeCount(paymentOption: PaymentMethod?, isPreAuth: Boolean): Int {
        if (paymentOption !is WalletPaymentMethod) return 0

        val wallet = paymentOption.wallet

        if (isPreAuth) {
            // A quote that is not loaded, or has no options, gives 0.
            val option = quote.value?.paymentOptions?.firstOrNull() ?: return 0

            return rechargesNeeded(wallet.balance, option.adjustments, wallet.rechargeAmount ?: 0f)
        }

        val option = quote.value?.getWalletOption()?.firstOrNull() ?: return 0

        return rechargesNeeded(wallet.balance, option.total, wallet.rechargeAmount ?: 0f)
    }

    // Number of wallet recharges of the given amount needed to lift the balance to the target.
    private fun rechargesNeeded(balance: Float, target: Float, rechargeAmount: Float): Int {
        // A balance already at or above the target leaves a zero or negative remainder.
        val remaining = target - balance
        // Both checks must pass; a missing recharge amount arrives as 0f and gives 0 rather than
        // dividing by zero.
        return if (remaining > 0 && rechargeAmount > 0) {
            ceil(remaining / rechargeAmount).toInt()
        } else {
            0
        }
    }

    fun loadWallets(): LiveData<Resource<List<Wallet>>> = walletRepository.wallets

    /**
     * The coordinator uses this id to decide which prompt afterSessionState shows next.
     */
    fun notifySessionCreated(sessionId: Long) = afterSessionCreatedCoordinator.setSelectedId(sessionId)

    fun setLocation(location: Location) {
        this.location = location
    }

    fun setQuoteId(quoteId: Long) {
        this.quoteId = quoteId
        // Posting triggers the quote switchMap, and through it the cards reload.
        liveQuoteId.postValue(quoteId)
    }

    fun setAfterSessionActive(isActive: Boolean) {
        afterSessionCreatedCoordinator.setSmsEnabled(isActive)
    }

    fun setSessionId(sessionId: Long) {
        // setValue applies at once but must be called on the main thread.
        liveSessionId.value = sessionId
    }

    /**
     * The repository call starts immediately, but the mapping, and so the loadingState updates,
     * runs only while the returned LiveData is observed; without a loaded quote nothing is
     * started.
     */
    fun startSession(): LiveData<Resource<Session>> =
        quote.value?.let {
            Transformations.map(
                sessionRepository.startSession(
                    it,
                    location?.longitude,
                    location?.latitude
                )
            ) { sessionData ->
                when (sessionData.status) {
                    // Every status other than LOADING, whether success or error, clears the flag.
                    Status.LOADING -> loadingState.postValue(true)
                    else -> loadingState.postValue(false)
                }

                return@map sessionData
            }
        } ?: AbsentLiveData.create()

    /**
     * Same flow as startSession, but also sends the selected method's paymentData to the
     * repository.
     */
    fun startSessionWithPayment(paymentItem: PaymentMethod): LiveData<Resource<Session>> =
        quote.value?.let {
            Transformations.map(
                sessionRepository.startSession(
                    it,
                    paymentItem.paymentData,
                    location?.longitude,
                    location?.latitude
                )
            ) { sessionData ->

                when (sessionData.status) {
                    Status.LOADING -> loadingState.postValue(true)
                    else -> loadingState.postValue(false)
                }

                return@map sessionData
            }
        } ?: AbsentLiveData.create()

    /**
     * Same flow as startSession, but starts the session with a validation code instead of payment
     * data.
     */
    fun startSessionWithValidation(validationCode: String): LiveData<Resource<Session>> =
        quote.value?.let {
            Transformations.map(
                sessionRepository.startSession(
                    it,
                    validationCode,
                    location?.longitude,
                    location?.latitude
                )
            ) { sessionData ->
                when (sessionData.status) {
                    Status.LOADING -> loadingState.postValue(true)
                    else -> loadingState.postValue(false)
                }

                return@map sessionData
            }
        } ?: AbsentLiveData.create()

    /**
     * Reads liveQuoteId.value, which stays empty until the id posted by setQuoteId has been
     * dispatched.
     */
    fun addValidationCode(code: String): LiveData<Resource<Quote>> =
        liveQuoteId.value?.let { quoteRepository.addValidationCode(it, code) }
            ?: AbsentLiveData.create()

    // Picks the active session that carries a transaction for the current quote.
    fun getActiveSessions(): LiveData<Resource<Session>> =
        Transformations.map(sessionRepository.getActiveSessionsAsLiveData()) { sessionData ->
            var currentSession: Session? = null
            when (sessionData.status) {
                Status.LOADING -> loadingState.postValue(true)
                Status.SUCCESS -> {
                    loadingState.postValue(false)
                    // Read when the list arrives; if the quote is not loaded yet, this is null.
                    val currentQuoteId = quote.value?.id
                    // Sessions whose transactions list is null count as not matching; if none
                    // match, currentSession stays null.
                    currentSession = sessionData.data?.firstOrNull { session ->
                        session.transactions?.any { transaction -> transaction.quoteId == currentQuoteId } ?: false
                    }
                }
                else -> loadingState.postValue(false)
            }

            // Keeps the original status and message but swaps the list for the single matching
            // session, which is null for LOADING and error.
            Resource(sessionData.status, currentSession, sessionData.message)
        }

    /**
     * Returns AbsentLiveData when either the quote or sessionId is missing.
     */
    fun extendSession(sessionId: Long?, paymentType: PaymentMethod.PaymentType, paymentData: String?): LiveData<Resource<Session>> =
        quote.value?.let { currentQuote ->
            if (sessionId != null) {
                // WALLET with paymentData becomes a third-party funding source holding that card
                // id, and WALLET without data sends null. GOOGLEPAY sends its lowercased type
                // name, with paymentData as gpayData. Every other type sends no payment.
                Transformations.map(sessionRepository.extendSession(sessionId, currentQuote.id, when (paymentType) {
                    PaymentMethod.PaymentType.WALLET -> paymentData?.let { paymentData -> SessionService.ExtensionPayment(thirdPartyFundingSource = SessionService.ThirdPartyFundingSource(thirdPartyCardId = paymentData)) }
                    PaymentMethod.PaymentType.GOOGLEPAY -> SessionService.ExtensionPayment(paymentType = PaymentMethod.PaymentType.GOOGLEPAY.toString().lowercase(Locale.ROOT), gpayData = paymentData)
                    else -> null
                })) { sessionData ->
                    when (sessionData.status) {
                        Status.LOADING -> loadingState.postValue(true)
                        else -> loadingState.postValue(false)
                    }
                    return@map sessionData
                }
            } else null
        } ?: AbsentLiveData.create()

    /**
     * Matches on the first entry of each option's paymentMethods against the lowercased type name;
     * null options give null, and the first match wins.
     */
    fun findSelectedPaymentOption(
        selectedMethod: PaymentMethod,
        paymentOptions: List<PaymentOption>?
    ): PaymentOption? {
        return when (selectedMethod.type) {
            // A card option is one whose first method is none of the other known kinds.
            PaymentMethod.PaymentType.CARD -> paymentOptions?.firstOrNull { paymentOption ->
                paymentOption.paymentMethods.first().let { method ->
                    method != PaymentMethod.PaymentType.WALLET.toString()
                        .lowercase(Locale.ROOT) && method != PaymentOption.PaymentOptionKeys.OFFER.toString()
                        .lowercase(Locale.ROOT) && method != PaymentMethod.PaymentType.PAYPAL.toString()
                        .lowercase(Locale.ROOT) && method != PaymentMethod.PaymentType.GOOGLEPAY.toString()
                        .lowercase(Locale.ROOT)
                }
            }
            PaymentMethod.PaymentType.WALLET -> paymentOptions?.firstOrNull {
                it.paymentMethods.first() == PaymentMethod.PaymentType.WALLET.toString()
                    .lowercase(Locale.ROOT)
            }
            // New-wallet offers are matched by offer id against the selected method's amount
            // field, not by method name.
            PaymentMethod.PaymentType.NEW_WALLET -> paymentOptions?.firstOrNull {
                it.offer?.id == selectedMethod.amount
            }
            // Like WALLET, this matches the first listed method name.
            PaymentMethod.PaymentType.PAYPAL -> paymentOptions?.firstOrNull {
                it.paymentMethods.first() == PaymentMethod.PaymentType.PAYPAL.toString()
                    .lowercase(Locale.ROOT)
            }
            // Like PAYPAL, this matches the first listed method name.
            PaymentMethod.PaymentType.GOOGLEPAY -> paymentOptions?.firstOrNull {
                it.paymentMethods.first() == PaymentMethod.PaymentType.GOOGLEPAY.toString()
                    .lowercase(Locale.ROOT)
            }
        }
    }
}
