/*
 * Activity-scoped holder for a payment method choice and its confirmed flag.
 */
package app.wallet.edit

import androidx.lifecycle.ViewModel
import app.payments.options.PaymentMethod

class SharedEditWalletViewModel : ViewModel() {
    var paymentItem: PaymentMethod? = null
    var confirmed = false
}
