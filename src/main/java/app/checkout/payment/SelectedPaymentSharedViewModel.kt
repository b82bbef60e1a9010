/*
 * Holds the checkout's payment selection, loading flag and error message id in LiveData that
 * several screens observe. Plain setters store the card, wallet, wallet option, pending flag and
 * tip, and reset clears part of that state between flows. updatePaymentWithGPayToken first fetches
 * and saves a PCI token, then exchanges the Google Pay token. It rewraps the currently selected
 * method with the resulting token, so a method should already be selected before it is called.
 */
package app.checkout.payment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.payments.options.PaymentMethod
import app.ui.payment.WalletPagerAdapter
import com.parkgenius.ParkGenius.R
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.payments.PCIPaymentRepository
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.getPCITokenAsync
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import kotlinx.coroutines.launch
import logging.Logger
import payment.GooglePayPaymentMethod
import payment.WalletPaymentMethod
import payment.WalletPurchasePaymentMethod

class SelectedPaymentSharedViewModel(
        private val userRepository: UserRepository,
        private val pciTokenRepository: PCITokenRepository,
        private val pciPaymentRepository: PCIPaymentRepository
) : ViewModel() {

    /**
     * Read-only view of pending, which is written through setPending and cleared by reset.
     */
    val isPending get() = pending
    val selectedCard = MutableLiveData<Card>()

    val selectedMethod = MutableLiveData<PaymentMethod>()
    val loading = MutableLiveData<Boolean>()
    val errorResId = MutableLiveData<Int>()

    // Wallet Purchase specific properties
    private var wallet: Wallet? = null
    private var walletOption: WalletPagerAdapter.WalletItem? = null
    var tip: Float? = null
    private var pending = false

    /**
     * Leaves selectedCard, wallet and tip as they are, so they carry over into the next selection.
     */
    fun reset() {
        pending = false
        loading.value = false
        selectedMethod.value = null
        walletOption = null
    }

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    fun setLoading(isLoading: Boolean) {
        this.loading.value = isLoading
    }

    fun setSelectedCard(card: Card) {
        selectedCard.value = card
    }

    /**
     * postValue applies the value later on the main thread, so selectedMethod.value read right
     * after this call still shows the old method.
     */
    fun setSelectedMethod(selectedMethod: PaymentMethod) {
        this.selectedMethod.postValue(selectedMethod)
    }

    fun setWallet(wallet: Wallet) {
        this.wallet = wallet
    }

    fun getWalletOption() = walletOption

    fun setWalletOption(wallet: WalletPagerAdapter.WalletItem) {
        walletOption = wallet
    }

    /**
     * Returns the launched Job. Any failure is reported through errorResId and the selection is
     * left unchanged.
     */
    fun updatePaymentWithGPayToken(gPayToken: String) = viewModelScope.launch {
        val response = userRepository.getPCITokenAsync()
        if (response.error != null) {
            Logger.error("${response.error}: ${response.message}")
            errorResId.postValue(R.string.error_network)
            return@launch
        }
        val pciToken = response.data

        // A call with no error but no data is treated as the same network failure.
        if (pciToken == null) {
            errorResId.postValue(R.string.error_network)
            return@launch
        }

        // Update PCI Token
        pciTokenRepository.save(pciToken)

        // Runs only after a non-null PCI token has been saved above.
        val googlePayResponse = pciPaymentRepository.getPCITokenAsync(gPayToken)
        val googlePayTokenResponse = googlePayResponse.data
        // When the exchange yields no data, nothing is selected and the check at the end posts the
        // error.
        googlePayTokenResponse?.let {
            when {
                // Wallet purchase payment
                selectedMethod.value?.type == PaymentMethod.PaymentType.NEW_WALLET -> {
                    val walletPurchasePaymentMethod = selectedMethod.value as? WalletPurchasePaymentMethod
                    // The purchase keeps its offer, funding card and amounts; only the Google Pay
                    // token it is paid with is added.
                    val data = walletPurchasePaymentMethod?.wallet?.copy(gPayToken = googlePayTokenResponse.token)
                        ?: return@launch
                    setSelectedMethod(WalletPurchasePaymentMethod(data))
                    return@launch
                }
                // Keeps the selected wallet and attaches the new token. If the value is not a
                // WalletPaymentMethod, nothing is set.
                selectedMethod.value?.type == PaymentMethod.PaymentType.WALLET -> {
                    val walletPaymentMethod = selectedMethod.value as? WalletPaymentMethod
                    walletPaymentMethod?.let {
                        setSelectedMethod(WalletPaymentMethod(it.wallet, googlePayTokenResponse.token))
                    }
                    return@launch
                }
                else -> {
                    // Any other type, including no selection at all, becomes a plain Google Pay
                    // method.
                    setSelectedMethod(GooglePayPaymentMethod(googlePayTokenResponse.token))
                }
            }
        }

        // Reached from the Google Pay branch or when data is null. If data came back together with
        // an error, the method is already set and the error is still posted.
        if (googlePayResponse.data == null || googlePayResponse.error != null
        ) {
            Logger.error("${googlePayResponse.error}: ${googlePayResponse.message}")
            errorResId.postValue(R.string.error_network)
        }
    }
}
