package io.parking.core.data.session

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.Resource
import io.parking.core.data.payments.toResource
import io.parking.core.data.quote.Quote
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.data.zone.Zone
import java.util.Locale

/**
 * The user's parking sessions: the lists and single sessions are served from the database and
 * refreshed from the server; starting, extending and stopping go through the [SessionManager].
 */
class SessionRepository(
    private val appExecutors: AppExecutors,
    private val dao: SessionDao,
    private val service: SessionService,
    private val sessionManager: SessionManager,
    context: Context
) {

    enum class SessionPaymentType { CARD, GOOGLEPAY, PAYPAL, WALLET, NEW_WALLET }

    /**
     * How a new session is paid: a stored card, a wallet, a wallet bought with this session, or
     * Google Pay's token.
     */
    data class PaymentData(
        val type: SessionPaymentType,
        val cardId: Long?,
        val paymentMethod: String?,
        val walletId: Long?,
        val walletPurchase: WalletPurchaseData?,
        val gPayToken: String?
    )

    /**
     * Read anew, with the time of that moment, each time the list is shown again, so a session
     * stopped or ended meanwhile leaves it.
     */
    fun getActiveSessionsAsLiveData(): LiveData<Resource<List<Session>>> = object : MediatorLiveData<Resource<List<Session>>>() {
        private var source: LiveData<Resource<List<Session>>>? = null

        override fun onActive() {
            super.onActive()
            source?.let { removeSource(it) }
            source = activeSessions().also { addSource(it) { resource -> value = resource } }
        }
    }

    private fun activeSessions(): LiveData<Resource<List<Session>>> =
        object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            private val now = System.currentTimeMillis()

            override fun saveCallResult(item: List<Session>) = dao.replaceActive(item, now)

            override fun shouldFetch(data: List<Session>?) = true

            override fun loadFromDb() = dao.getActive(now)

            override fun createCall() = service.getAll("active")
        }.asLiveData()

    fun getAll(): LiveData<Resource<List<Session>>> =
        object : NetworkBoundResource<List<Session>, List<Session>>(appExecutors) {
            override fun saveCallResult(item: List<Session>) = dao.replaceAll(item)

            override fun shouldFetch(data: List<Session>?) = true

            override fun loadFromDb() = dao.getAll()

            override fun createCall() = service.getAll()
        }.asLiveData()

    fun get(id: Long): LiveData<Resource<Session>> =
        object : NetworkBoundResource<Session, Session>(appExecutors) {
            override fun saveCallResult(item: Session) = dao.insert(item)

            override fun shouldFetch(data: Session?) = true

            override fun loadFromDb() = dao.get(id)

            override fun createCall() = service.get(id)
        }.asLiveData()

    /**
     * The zones of these sessions, each once, the most recently started first.
     */
    fun getRecentZones(sessions: Resource<List<Session>>): LiveData<Resource<List<Zone>>> {
        val zones = sessions.data?.sortedByDescending { it.startTime }?.map { it.zone }?.distinctBy { it.id }
        return MutableLiveData(Resource(sessions.status, zones, sessions.message, sessions.error))
    }

    fun startSession(quote: Quote, longitude: Double?, latitude: Double?): LiveData<Resource<Session>> =
        sessionManager.start(SessionService.StartRequest(quote.id, null, null, null, null, null, null, null, longitude, latitude))

    fun startSession(quote: Quote, payment: PaymentData, longitude: Double?, latitude: Double?): LiveData<Resource<Session>> =
        sessionManager.start(SessionService.StartRequest(quote.id, payment.type.name.lowercase(Locale.ROOT), payment.paymentMethod,
            payment.cardId, payment.walletId, payment.walletPurchase, payment.gPayToken, null, longitude, latitude))

    fun startSession(quote: Quote, validationCode: String, longitude: Double?, latitude: Double?): LiveData<Resource<Session>> =
        sessionManager.start(SessionService.StartRequest(quote.id, null, null, null, null, null, null, validationCode, longitude, latitude))

    /**
     * Buys the time of a new quote for a running session.
     */
    fun extendSession(sessionId: Long, quoteId: Long, payment: SessionService.ExtensionPayment?): LiveData<Resource<Session>> =
        sessionManager.extend(sessionId, SessionService.ExtensionRequest(quoteId, payment))

    fun addValidationCodeToActiveSession(sessionId: Long, validationCode: String): LiveData<Resource<Session>> =
        sessionManager.validate(sessionId, validationCode)

    fun stopParking(sessionId: Long): LiveData<Resource<SessionService.StopResponse>> = sessionManager.stop(sessionId)

    /**
     * Mails the session's receipts to the user's address.
     */
    fun sendReceipts(sessionId: Long): LiveData<Resource<Any>> = service.sendReceipts(sessionId).toResource()
}
