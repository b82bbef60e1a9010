/*
 * Supplies the edit wallet screen with a wallet, the cards, the last used card id and the recharge
 * amount, passing wallet and card requests straight to their repositories.
 */
package app.wallet.edit

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.payments.options.PaymentMethod
import app.settings.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository

class EditWalletViewModel(
    val walletRepository: WalletRepository,
    private val cardRepository: CardRepository,
    val appSettingsRepository: AppSettingsRepository,
    settingsProvider: UserSettingsProvider
) : ViewModel() {

    val lastUsedCardId = settingsProvider.getLastUsedCard()
    /**
     * This is a getter, so each read calls getAll again rather than reusing one LiveData.
     */
    val cards: LiveData<Resource<List<Card>>>
        get() = cardRepository.getAll()
    /**
     * Set from the wallet and from the picker, and read when an update is sent; null means no
     * amount.
     */
    var rechargeAmount: Float? = null

    fun getWallet(walletId: Long): LiveData<Resource<Wallet>> = walletRepository.getWallet(walletId)

    /**
     * Only paymentItem.paymentData is passed on to the repository.
     */
    fun updateWallet(
            walletId: Long,
            paymentItem: PaymentMethod,
            useConfirmCode: Boolean,
            rechargeAmount: Float?
    ): LiveData<Resource<Wallet>> =
            walletRepository.updateWallet(walletId, paymentItem.paymentData, useConfirmCode, rechargeAmount)
}
