/*
 * Wraps a saved card as a payment option. The selector gets the card's icon and a subtitle that
 * depends on the display type. The session gets payment data with the card's id and type.
 */
package payment

import android.content.Context
import app.payments.cardDisplayName
import app.payments.cardTitle
import app.payments.cardIcon
import app.payments.maskedTail
import app.payments.options.PaymentMethod
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.SessionRepository
import io.parking.core.ui.widgets.payment.PaymentSelector
import java.util.Locale

internal class CardPaymentMethod(internal val card: Card): PaymentMethod() {

    override fun getTitle(context: Context) = ""

    override val amount: Long
        get() = -1
    override val type: PaymentType
        get() = PaymentMethod.PaymentType.CARD

    /**
     * The `when` is an expression with no `else`, so a new DisplayType constant will not compile
     * until it gets a branch here.
     */
    override fun getSubtitle(displayType: PaymentSelector.DisplayType, context: Context): String {
        return when (displayType) {
            PaymentSelector.DisplayType.SHORT -> card.maskedTail()
            PaymentSelector.DisplayType.NORMAL -> card.cardDisplayName()
            PaymentSelector.DisplayType.LONG -> card.cardTitle(context)
        }
    }

    /**
     * The card type is lowercased with Locale.ROOT so the result does not change with the device
     * locale, such as a Turkish one.
     */
    override val paymentData: SessionRepository.PaymentData
        get() = SessionRepository.PaymentData(SessionRepository.SessionPaymentType.CARD, card.id, card.type.lowercase(Locale.ROOT), null, null, null)

    override fun getIcon(context: Context) = card.cardIcon(context)
}
