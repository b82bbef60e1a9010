/*
 * Offers an existing wallet as a payment option. The title is its balance formatted in the offer's
 * currency, and the subtitle is the offer name. The session payment data carries the wallet id
 * plus an optional Google Pay token, which is null unless one is passed in.
 */
package payment

import android.content.Context
import androidx.core.content.ContextCompat
import com.parkgenius.ParkGenius.R
import app.ui.dialog.CurrencyFormatter
import app.payments.options.PaymentMethod
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.payment.PaymentSelector
import java.util.Locale

/**
 * Contains the information needed for a wallet payment method
 */
internal class WalletPaymentMethod(internal val wallet: Wallet, internal val gPayToken: String? = null): PaymentMethod() {

    /**
     * The currency comes from the wallet's offer, so two wallets with different offers can show
     * balances in different currencies.
     */
    override fun getTitle(context: Context) = CurrencyFormatter.format(wallet.balance, wallet.offer.currency, context)

    override fun getSubtitle(displayType: PaymentSelector.DisplayType, context: Context) = wallet.offer.name

    override val amount: Long
        get() = -1
    override val type: PaymentType
        get() = PaymentMethod.PaymentType.WALLET

    override val paymentData: SessionRepository.PaymentData
        get() = SessionRepository.PaymentData(SessionRepository.SessionPaymentType.WALLET, null, "wallet".lowercase(Locale.ROOT), wallet.id, null, gPayToken)

    override fun getIcon(context: Context) = ContextCompat.getDrawable(context, R.drawable.ic_offer)
}
