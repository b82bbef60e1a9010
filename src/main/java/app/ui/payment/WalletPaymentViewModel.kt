/*
 * Exposes repository data for the wallet payment screen and holds the payment method the user has
 * chosen. Data getters pass through each repository's LiveData, and the selection lives in one
 * MutableLiveData that the fragment both reads and writes.
 */
package app.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.payments.options.PaymentMethod
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.WalletRepository
import app.settings.AppSettingsRepository

class WalletPaymentViewModel(
        private val quoteRepository: QuoteRepository,
        private val walletRepository: WalletRepository,
        private val cardRepository: CardRepository,
        private val userRepository: UserRepository,
        private val settingsProvider: UserSettingsProvider,
        private val appSettingsRepository: AppSettingsRepository,
) : ViewModel() {
    /**
     * The single source of the chosen method, read by onConfirmClick and onCardsLoaded and written
     * through selectMethod.
     */
    private val selectedMethodLiveData = MutableLiveData<PaymentMethod>()

    fun getWalletOffers(): LiveData<Resource<List<Offer>>> {
        return walletRepository.getOffers()
    }

    fun getQuote(quoteId: Long): LiveData<Quote> {
        return quoteRepository.getQuote(quoteId)
    }

    fun getCards(): LiveData<Resource<List<Card>>> {
        return cardRepository.getAll()
    }

    fun getLastUsedCardId(): Long? {
        return settingsProvider.getLastUsedCard()
    }

    fun getAppSettings(): AppSettingsRepository {
        return appSettingsRepository
    }

    /**
     * Returns the mutable instance itself, so callers can observe it or set it directly.
     */
    fun getSelectedMethod(): MutableLiveData<PaymentMethod> {
        return selectedMethodLiveData
    }

    fun getUser(): LiveData<Resource<User>> {
        return userRepository.load()
    }

    fun selectMethod(selectedMethod: PaymentMethod) {
        // postValue applies the value later on the main thread, so reading
        // getSelectedMethod().value right after this call can still return the previous method.
        selectedMethodLiveData.postValue(selectedMethod)
    }

}
