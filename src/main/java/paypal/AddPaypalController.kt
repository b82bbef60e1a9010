package paypal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.checkout.payment.SelectedPaymentSharedViewModel
import app.payments.ToggleViewModel
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.user.PayPalToken
import javax.inject.Inject
import navigation.ScreenNavigator
import payment.PayPalPaymentMethod
import tracking.ScreenTracker

/**
 * [AddPaypalController] - Add paypal account
 */
class AddPaypalController(args: Bundle) : PaymentScreenController(args) {

    companion object {
        /**
         * Creates a new instance of [AddPaypalController]
         *
         * @param quoteId - quote id
         * @param fromPurchaseWallet - whether this is being used from purchase wallet flow
         * @return [AddPaypalController] instance
         */
        fun newInstance(quoteId: Long?, fromPurchaseWallet: Boolean): AddPaypalController {
            // quote_id is omitted when null. Reading it back then yields 0, which onViewCreated
            // turns back into null.
            val args = Bundle().apply {
                quoteId?.let { putLong("quote_id", it) }
                putBoolean("from_purchase_wallet", fromPurchaseWallet)
            }
            return AddPaypalController(args)
        }
    }

    @Inject
    lateinit var mainNavigationEventHandler: ScreenNavigator

    @Inject
    lateinit var viewModel: PayPalViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    private lateinit var cardListSharedViewModel: ToggleViewModel

    private var addPaypalScreenName : String = "account_add_paypal"

    private fun closeScreen() {
        registerRouterListener()
    }

    // The loading state is observed without being handled
    private val loadingObserver = Observer<Boolean> { }

    /**
     * With from_purchase_wallet set, PayPal (id 0) is selected and, with a quote id, a targeted
     * screen is pushed; without one the screen closes. Every other path sets the shared flag and
     * calls registerRouterListener; with a quote, PayPal is selected for it.
     */
    private fun onPaymentAdded() {
        val fromPurchaseWallet  = args.getBoolean("from_purchase_wallet")
        if (fromPurchaseWallet) {
            paymentSharedViewModel.setSelectedMethod(PayPalPaymentMethod(0L))
            // quoteId is a mutable property, so the smart cast does not apply and !! is needed
            // after the null check.
            if(quoteId!=null){
                mainNavigationEventHandler.pushWalletPayment(
                    router,
                    quoteId!!,
                    this,
                    true,
                    true
                )
                return
            } else {
                cardListSharedViewModel.flag.value = true
                registerRouterListener()
                return
            }
        }
        // Linked from a checkout, the account is what the user pays with.
        quoteId?.let { paymentSharedViewModel.setSelectedMethod(PayPalPaymentMethod(0L)) }
        cardListSharedViewModel.flag.value = true
        registerRouterListener()
    }

    //Load the Paypal url inside a WebView And listen for redirect url for success and cancellation
    private fun loadPaypalUrl(token: String?) {
        // Returns without loading anything when the view or the WebView is absent.
        val paypalWebView = view?.findViewById<WebView>(R.id.paypalWebview) ?: return
        paypalWebView.webViewClient = object : WebViewClient() {
            // Success and cancellation are detected from markers in each finished page URL. Any
            // other page only hides the loader.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                val loadingLayout = this@AddPaypalController.view?.findViewById(R.id.webViewLoader) as LinearLayout?
                loadingLayout?.visibility = View.GONE
                if (url?.contains("paypal_success=1") == true) {
                    onPaymentAdded()
                } else if (url?.contains("paypal_canceled=1") == true) {
                    closeScreen()
                }
            }
        }

        // Set CookieManager
        CookieManager.getInstance().apply {
            this.setAcceptCookie(true)
        }

        // Enable JavaScript and disable zoom

        paypalWebView.settings.apply {
            setJavaScriptEnabled(true)
            setBuiltInZoomControls(false)
            setSupportZoom(false)
        }

        // Now load the url
        paypalWebView.loadUrl(getStringOrEmpty(R.string.paypalUrl)+token)
    }

    private fun onTokenResult(result: Resource<PayPalToken>?) {
        when (result?.status) {
            // Lowercase "%2d" sequences are turned back into hyphens. A missing token loads
            // nothing. LOADING and null results are ignored.
            Status.SUCCESS -> result?.data?.token?.replace("%2d","-")?.let { token -> loadPaypalUrl(token) }
            Status.ERROR -> registerRouterListener()
            else -> {}
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        val header = view.findViewById<TextView>(ViewIds.toolbarTitle)
        val backButton = view.findViewById<Toolbar>(ViewIds.toolbar)
        header.text = activity?.getString(R.string.add_payment)
        bindToolbar(backButton)
        reObserve(viewModel.isLoading, this, loadingObserver)
        //Get the PayPal token
        quoteId = args.getLong("quote_id").takeIf { it != 0L }
        // getPayPalToken() is called again each time the view is created.
        viewModel.getPayPalToken().observe(this) { result: Resource<PayPalToken>? ->
            onTokenResult(
                result
            )
        }
    }
    override fun getScreenName(): String {
        return addPaypalScreenName
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_add_paypal, container, false)

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        
        // Activity-scoped so that other screens of the same activity share the selection. Throws
        // when activity is null.
        paymentSharedViewModel =
            activity?.let { ViewModelProvider(it as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java) }
                ?: throw Exception("Invalid Activity")

        // Uses the default factory, unlike paymentSharedViewModel.
        cardListSharedViewModel =
            activity?.let { ViewModelProvider(it as FragmentActivity).get(ToggleViewModel::class.java) }
                ?: throw Exception("Invalid Activity")

    }

    private var quoteId:Long? = null

}
