/*
 * Offers PayPal as a payment option with a fixed localized subtitle and icon. Its session payment
 * data names only the PAYPAL type and leaves every other field null.
 */
package payment

import android.content.Context
import androidx.core.content.ContextCompat
import com.parkgenius.ParkGenius.R
import app.payments.options.PaymentMethod
import io.parking.core.data.session.SessionRepository
import io.parking.core.ui.widgets.payment.PaymentSelector

internal class PayPalPaymentMethod(private val paymentId: Long): PaymentMethod() {

    override fun getTitle(context: Context) = ""

    /**
     * The display type is ignored, so every size shows the same label.
     */
    override fun getSubtitle(displayType: PaymentSelector.DisplayType, context: Context): String {
        return context.getString(R.string.paypal)
    }

    override val amount: Long
        get() = -1
    override val type: PaymentType
        get() = PaymentMethod.PaymentType.PAYPAL

    override val paymentData: SessionRepository.PaymentData
        get() = SessionRepository.PaymentData(SessionRepository.SessionPaymentType.PAYPAL, null, null, null, null, null)

    override fun getIcon(context: Context) = ContextCompat.getDrawable(context, R.drawable.ic_paypal)
}
