package app.wallet.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import app.payments.options.PaymentMethod

class PaymentDetailsViewModel(private val userRepository: UserRepository, private val walletRepository: WalletRepository) : ViewModel() {

    /**
     * Creates a wallet with the given payment item.
     *
     * @param paymentItem set of data related to the user's chosen payment type
     * (Card, GooglePay, PayPal).
     * @return live data containing a [Wallet] instance
     */
    fun createWalletPayment(cost: Long, paymentItem: PaymentMethod, total: Float, tip: Float): LiveData<Resource<Wallet>> {
        // Only paymentData is passed on. Nothing else on the payment item reaches the repository.
        return walletRepository.createWallet(cost, paymentItem.paymentData, total, tip)
    }

    /**
     * A getter, so each access calls the repository again instead of reusing one stored LiveData.
     */
    val userId: LiveData<Long?>
        get() = userRepository.getUserIdLiveData()
}
