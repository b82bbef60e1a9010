package app.wallet.edit

import androidx.lifecycle.ViewModel
import app.payments.options.PaymentOption2

/**
 * Passes a payment choice back to the edit screen; confirmed is cleared once applied.
 */
class SharedEditWalletViewModel : ViewModel() {
    var paymentItem: PaymentOption2? = null
    var confirmed = false
}
