/*
 * Offers a wallet that is still to be bought as a payment option, built from WalletPurchaseData.
 * The title formats its balance in its currency, and the subtitle is its title. The session
 * payment data hands over the whole purchase object along with its Google Pay token.
 */
package payment

import android.content.Context
import androidx.core.content.ContextCompat
import com.parkgenius.ParkGenius.R
import app.ui.dialog.CurrencyFormatter
import app.payments.options.PaymentMethod
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.widgets.payment.PaymentSelector

internal class WalletPurchasePaymentMethod(internal val wallet: WalletPurchaseData): PaymentMethod() {

    override fun getTitle(context: Context) = CurrencyFormatter.format(wallet.balance, wallet.currency, context)

    override fun getSubtitle(displayType: PaymentSelector.DisplayType, context: Context) = wallet.title

    override val amount: Long
        get() = wallet.offerId

    override val type: PaymentType
        get() = PaymentMethod.PaymentType.NEW_WALLET

    /**
     * Unlike the other payment methods, this passes the purchase data object itself rather than an
     * id.
     */
    override val paymentData: SessionRepository.PaymentData
        get() = SessionRepository.PaymentData(SessionRepository.SessionPaymentType.NEW_WALLET, null, null, null, wallet, wallet.gPayToken)

    override fun getIcon(context: Context) = ContextCompat.getDrawable(context, R.drawable.ic_offer)
}
