/*
 * Shows whether the user has a linked payment account, read from the user repository once the view
 * is created. A SUCCESS result fills the text with the linked id or with the not-linked message.
 * An ERROR shows the generic server error, and any other status changes nothing.
 */
package account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Status
import io.parking.core.data.user.UserRepository
import tracking.ScreenTracker
import javax.inject.Inject

/**
 * The PayPal account that pays for the user's parking: whether one is linked, and which.
 */
class AccountController : PaymentScreenController() {

    companion object {
        /**
         * Screens that open this controller build it here; it takes no arguments.
         */
        fun newInstance() = AccountController()
    }

    @Inject
    lateinit var userRepository: UserRepository

    override fun getScreenName() = "paypal_account"

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_paypal_account, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bindToolbar(view.findViewById<Toolbar>(R.id.toolbar), showBackButton = true, label = resources?.getString(R.string.paypal) ?: "")
        userRepository.load().observe(this) { resource ->
            when (resource.status) {
                // A null user and a null paypalId both fall through to the not-linked text; a
                // present id is passed into the string through toString.
                Status.SUCCESS -> view.findViewById<TextView>(ViewIds.paypalAccountText).text = resource.data?.paypalId
                    ?.let { view.context.getString(R.string.paypal_account_linked, it.toString()) }
                    ?: view.context.getString(R.string.paypal_not_linked)
                Status.ERROR -> showServerError()
                else -> {}
            }
        }
    }
}
