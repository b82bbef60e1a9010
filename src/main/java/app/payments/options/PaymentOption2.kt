package app.payments.options

import android.content.Context
import android.graphics.drawable.Drawable
import io.parking.core.data.session.SessionRepository
import io.parking.core.ui.widgets.payment.PaymentSelector

/**
 * Each option supplies its own title, icon, amount, type and payment data. Only the subtitle also
 * depends on the display mode.
 */
abstract class PaymentOption2 {
    abstract fun getTitle(context: Context): String
    abstract fun getSubtitle(displayMode: PaymentSelector.DisplayMode, context: Context): String
    abstract fun getIcon(context: Context): Drawable
    abstract fun getAmount(): Long
    abstract fun getType(): PaymentType
    abstract fun getPaymentData(): SessionRepository.PaymentData
    enum class PaymentType {
        WALLET, CARD, NEW_WALLET, PAYPAL, GOOGLEPAY
    }
}
