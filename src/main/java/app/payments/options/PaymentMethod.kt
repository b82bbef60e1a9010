package app.payments.options

import android.content.Context
import android.graphics.drawable.Drawable
import io.parking.core.data.session.SessionRepository
import io.parking.core.ui.widgets.payment.PaymentSelector

/**
 * Each option supplies its own title, icon, amount, type and payment data. Only the subtitle also
 * depends on the display type.
 */
abstract class PaymentMethod {
    abstract fun getTitle(context: Context): String
    abstract fun getSubtitle(displayType: PaymentSelector.DisplayType, context: Context): String
    abstract fun getIcon(context: Context): Drawable?
    abstract val amount: Long
    abstract val type: PaymentType
    abstract val paymentData: SessionRepository.PaymentData
    enum class PaymentType {
        WALLET, CARD, NEW_WALLET, PAYPAL, GOOGLEPAY
    }
}
