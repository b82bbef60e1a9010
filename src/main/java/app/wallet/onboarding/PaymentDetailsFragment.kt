/*
 * Onboarding payment screen that shows the chosen payment method and wallet fees, and funds a
 * wallet when the pay button is pressed. initServices must run before onAttach, because it fills
 * paymentSharedViewModel, which every bind step reads. Two observers on the shared view model
 * update the PaymentSelector, and the card observer also records the method that the pay click
 * later sends to PaymentDetailsViewModel. A successful payment marks onboarding as completed for
 * the current user, plays sensory branding and then opens the main screen.
 */
package app.wallet.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.checkout.payment.SelectedPaymentSharedViewModel
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.payment.WalletPagerAdapter
import com.jakewharton.rxbinding2.view.clicks
import com.parkgenius.ParkGenius.R
import com.visa.SensoryBrandingView
import io.parking.core.data.Status
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.usersettings.UserSettingsProvider
import app.payments.options.PaymentMethod
import extensions.addDisposable
import extensions.playSensoryBranding
import overlay.ConfigItem
import payment.CardPaymentMethod
import payment.GooglePayPaymentMethod
import payment.PayPalPaymentMethod
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.ui.widgets.payment.PaymentSelector
import java.util.Locale
import javax.inject.Inject
import login.AuthNavigator
import tracking.ScreenTracker

/**
 * The args Bundle is expected to hold the "WALLET_PAYMENT_OPTIONS" list that newInstance puts
 * there, and the selector click forwards it to openPayment.
 */
class PaymentDetailsFragment(args: Bundle) : PaymentScreenController(args) {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var onBoardingNavigationEventHandler: AuthNavigator

    @Inject
    lateinit var userSettings: UserSettingsProvider

    @Inject
    lateinit var viewModel: PaymentDetailsViewModel

    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    override fun getScreenName(): String {
        return screenName
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_payment_details, container, false)
    }

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        val activity = activity
        if (activity != null) {
            // The provider is scoped to the activity, so SelectedPaymentSharedViewModel is the
            // same instance that other screens hosted by this activity use.
            val viewModelProvider = ViewModelProvider(activity as FragmentActivity, viewModelFactory)
            paymentSharedViewModel = viewModelProvider.get(SelectedPaymentSharedViewModel::class.java)
        } else {
            // Without an activity the shared view model cannot be created, and the later lateinit
            // reads would fail, so setup stops here.
            throw Exception("Invalid Activity")
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        bindToolbar(toolbar, true)
        // Both calls read paymentSharedViewModel, so they depend on initServices having already
        // run.
        bindPaymentViews(view)
        populateFees(view)
    }

    private fun bindPaymentViews(rootView: View) {
        // selected payment option
        paymentSharedViewModel.selectedMethod.observe(
            this,
            { paymentItem -> showPayment(rootView, paymentItem) }
        )
        // selected card, shown as Google Pay, PayPal or card item depending on the wallet card type
        var newCardMethod: PaymentMethod? = null
        // newCardMethod is a captured local that this observer overwrites on each card emission,
        // and the pay-click subscription reads it. Until a card arrives it stays null, and
        // pressing pay shows the required-type message.
        paymentSharedViewModel.selectedCard.observe(
            this,
            { card ->
                val selectedOption = paymentSharedViewModel.selectedMethod.value
                // The cardType of the currently selected method decides how the card is shown. A
                // null option or type falls to the else branch.
                val methodType = selectedOption?.paymentData?.walletPurchase?.cardType
                when (methodType) {
                    // This matches a lowercase enum name, so GOOGLEPAY matches only a cardType of
                    // "googlepay". Any other casing is treated as a card.
                    PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT) -> {
                        newCardMethod = GooglePayPaymentMethod("")
                    }
                    PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase(Locale.ROOT) -> {
                        newCardMethod = PayPalPaymentMethod(0)
                    }
                    else -> {
                        newCardMethod = CardPaymentMethod(card)
                    }
                }

                // This replaces whatever the selectedMethod observer last set on the same
                // selector.
                rootView.findViewById<PaymentSelector>(ViewIds.paymentSelector).setPaymentItem(newCardMethod)
            }
        )

        // The wallet option is read once at bind time, so later changes to it in the shared view
        // model are not seen by the pay click.
        val walletOption = paymentSharedViewModel.getWalletOption()

        val paymentSelector = rootView.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        paymentSelector.setOnClickListener { v ->
            onBoardingNavigationEventHandler.openPayment(
                router,
                this,
                args.getStringArrayList("WALLET_PAYMENT_OPTIONS")
            )
        }

        disposables.addDisposable(
            rootView.findViewById<LoadingButton>(ViewIds.loadingButton).button?.clicks()
                ?.subscribe { v ->
                    if (newCardMethod != null && walletOption != null) {
                        // The non-null assertion holds because this branch runs only after the
                        // null check just above.
                        payWithMethod(rootView, walletOption, newCardMethod!!)
                    } else {
                        applyConfigs(
                            ConfigItem.fromMessage(resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue")
                        )
                    }
                }
        )
    }

    private fun showPayment(rootView: View, paymentItem: PaymentMethod?) {
        rootView.findViewById<PaymentSelector>(ViewIds.paymentSelector).setPaymentItem(paymentItem)
    }

    private fun payWithMethod(rootView: View, walletItem: WalletPagerAdapter.WalletItem, cardMethod: PaymentMethod) {
        // The amount charged is the wallet balance, falling back to its cost. For example, a cost
        // of 20 with a null balance sends 20, and a missing tip sends 0f.
        viewModel.createWalletPayment(
            walletItem.offerId,
            cardMethod,
            walletItem.balance ?: walletItem.cost,
            paymentSharedViewModel.tip ?: 0f
        ).observe(
            this,
            { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        // Each SUCCESS adds one more userId observer, and every non-null id it
                        // emits sets the onboarding-completed flag.
                        viewModel.userId.observe(
                            this,
                            {
                                it?.let { userId ->
                                    userSettings.setOnboardingFlowCompleted(userId, true)
                                }
                            }
                        )

                        // setup for sensory branding
                        val creditCard = (cardMethod as? CardPaymentMethod)?.card
                        // Only a CardPaymentMethod supplies a card here, so Google Pay and PayPal
                        // pass null to playSensoryBranding.
                        val cardListener = rootView.findViewById<SensoryBrandingView>(ViewIds.sensoryBranding)
                        cardListener.playSensoryBranding(
                            activity,
                            creditCard
                        ) {
                            // The loading state is cleared, and navigation happens, only inside
                            // the branding callback, once branding has played.
                            rootView.findViewById<LoadingButton>(ViewIds.loadingButton).setLoading(false)
                            onBoardingNavigationEventHandler.openMain(router)
                        }
                    }

                    Status.ERROR -> {
                        rootView.findViewById<LoadingButton>(ViewIds.loadingButton).setLoading(false)
                        showServerError()
                    }

                    // LOADING only turns the spinner on. The ERROR and SUCCESS branches are what
                    // turn it back off.
                    Status.LOADING -> rootView.findViewById<LoadingButton>(ViewIds.loadingButton).setLoading(true)
                }
            }
        )
    }

    companion object {
        fun newInstance(walletPaymentOptions: List<String>): PaymentDetailsFragment {
            return PaymentDetailsFragment(
                Bundle().apply {
                    putStringArrayList("WALLET_PAYMENT_OPTIONS", ArrayList(walletPaymentOptions))
                }
            )
        }
    }

    private fun populateFees(rootView: View) {
        val fees = mutableListOf<LineItem>()

        val walletOption = paymentSharedViewModel.getWalletOption()
        // Without a wallet option the fees show zero amounts and no currency.
        val totalCost = walletOption?.cost ?: 0f
        // A null balance copies the cost, so a cost of 15 with no balance shows 15 for both funds
        // and balance.
        val walletBalance = walletOption?.balance ?: totalCost

        fees += LineItem(FeeView.FeeType.WALLET_FUNDS.toString(), totalCost)
        fees += LineItem(FeeView.FeeType.WALLET_BALANCE.toString(), walletBalance)

        // The total passed to the FeeView is the cost, not the sum of the two line items.
        rootView.findViewById<FeeView>(ViewIds.feeView).setFees(walletOption?.currency, fees, totalCost)
    }

    /**
     * getScreenName returns this value.
     */
    private var screenName = "payment_details_onboarding"
}
