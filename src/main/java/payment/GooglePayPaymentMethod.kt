/*
 * Offers Google Pay as a payment option. The subtitle is the same localized label for every
 * display type. The session payment data carries the Google Pay token given when this was built,
 * and the other fields are null.
 */
package payment

import android.content.Context
import androidx.core.content.ContextCompat
import com.parkgenius.ParkGenius.R
import app.payments.options.PaymentMethod
import io.parking.core.data.session.SessionRepository
import io.parking.core.ui.widgets.payment.PaymentSelector

internal class GooglePayPaymentMethod(internal val gPayToken: String): PaymentMethod() {

    override fun getTitle(context: Context) = ""

    override fun getSubtitle(displayType: PaymentSelector.DisplayType, context: Context): String {
        return context.getString(R.string.google_pay)
    }

    override val amount: Long
        get() = -1
    override val type: PaymentType
        get() = PaymentMethod.PaymentType.GOOGLEPAY

    /**
     * Only the token, in the last position, is filled in beside the payment type.
     */
    override val paymentData: SessionRepository.PaymentData
        get() = SessionRepository.PaymentData(SessionRepository.SessionPaymentType.GOOGLEPAY, null, null, null, null, gPayToken)

    override fun getIcon(context: Context) = ContextCompat.getDrawable(context, R.drawable.ic_gpay)
}
