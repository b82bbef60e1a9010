/*
 * Base screen for choosing and paying for a wallet offer. onViewCreated gets the activity-scoped
 * SelectedPaymentSharedViewModel, observes its selected method and card, then loads offers through
 * the subclass's subscribeToOffers. Offers fill a ViewPager whose adapter is attached only once
 * app settings resolve. Page changes and card taps push the chosen WalletItem into the shared
 * model, while the payment selector mirrors the shared selected method and forwards it to
 * WalletPaymentViewModel.selectMethod. Subclasses supply the offer stream, submit listener and
 * offer views, and can call submitWalletPurchase to wrap a payment method and offer into a
 * WalletPurchasePaymentMethod.
 */
package app.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.checkout.payment.SelectedPaymentSharedViewModel
import app.payments.options.PaymentMethod
import app.settings.AppSettings
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.payment.WalletPagerAdapter.CarouselEvent
import app.ui.payment.WalletPagerAdapter.WalletItem
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.parkgenius.ParkGenius.R
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import navigation.ScreenNavigator
import overlay.ConfigItem
import payment.CardPaymentMethod
import payment.GooglePayPaymentMethod
import payment.PayPalPaymentMethod
import payment.WalletPurchasePaymentMethod
import tracking.ScreenTracker
import javax.inject.Inject

abstract class BaseWalletFragment : PaymentScreenController {

    constructor() : super()

    constructor(args: Bundle) : super(args)

    /**
     * Written by OffersPageChangeListener.onPageScrolled with the index of the page being scrolled
     * from, so it follows the pager during drags as well as settled selections.
     */
    protected var selectedPosition = 0

    /**
     * Stays null until setupOffersPager runs with a non-null activity; each later call replaces it
     * with an adapter over the new item list.
     */
    protected var pagerAdapter: WalletPagerAdapter? = null
        private set

    @Inject
    lateinit var viewModel: WalletPaymentViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var navigationHandler: ScreenNavigator

    protected lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    /**
     * Lateinit with no assignment in this class, so a subclass must set it before reading it or an
     * UninitializedPropertyAccessException is thrown.
     */
    protected lateinit var availableCards: List<Card>

    /**
     * Holds the same list given to the adapter, so pager positions index straight into items.
     */
    class OffersPageChangeListener(
        private val items: List<WalletItem>,
        private val fragment: BaseWalletFragment,
        private val view: View
    ) : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            fragment.selectedPosition = position
        }

        override fun onPageSelected(position: Int) {
            val item = items[position]
            // The last argument falls back to cost when balance is null; with cost 20 and no
            // balance, 20 is passed.
            fragment.showOfferDetails(view, item.currency, item.cost, item.balance ?: item.cost)
            // Keeps the shared wallet option equal to the visible page, so submit handlers read
            // the offer the user is looking at.
            fragment.paymentSharedViewModel.setWalletOption(item)
        }
    }

    private fun updatePaymentSelector(
        view: View,
        fragment: BaseWalletFragment,
        item: PaymentMethod?
    ) {
        val selector = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        selector.setPaymentItem(item)
        // A null item is still shown in the selector, but WalletPaymentViewModel keeps its
        // previous method because selectMethod runs only for non-null items.
        item?.let {
            fragment.viewModel.selectMethod(it)
        }
    }

    private fun onCardSelected(fragment: BaseWalletFragment, view: View, card: Card) {
        // keep Google Pay or PayPal if the selected method's wallet item was paid that way
        val selectedMethod = fragment.paymentSharedViewModel.selectedMethod.value

        // Compared with the lowercased enum names, for example GOOGLEPAY becomes googlepay, the
        // same strings submitWalletPurchase stores as the payment type.
        val cardType = selectedMethod?.paymentData?.walletPurchase?.cardType
        val paymentItem = if (cardType == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase()) {
            GooglePayPaymentMethod("")
        } else if (cardType == PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase()) {
            PayPalPaymentMethod(0L)
        } else {
            // Any other or missing card type means the newly selected card itself becomes the
            // method.
            CardPaymentMethod(card)
        }

        val selector = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        selector.setPaymentItem(paymentItem)
        fragment.viewModel.selectMethod(paymentItem)
    }

    /**
     * Only CARD_TAP is handled; every other event type is ignored.
     */
    private fun handleWalletAction(view: View, fragment: BaseWalletFragment, event: CarouselEvent) {
        when (event.type) {
            CarouselEvent.EventType.CARD_TAP -> {
                val selector = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                // An offer cannot be chosen by tap until a payment method is set; the error text
                // uses a fixed English fallback when resources are unavailable.
                if (selector.getPaymentItem() == null) {
                    fragment.applyConfigs(
                        ConfigItem.fromMessage(
                            fragment.resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue"
                        )
                    )
                } else {
                    fragment.paymentSharedViewModel.setWalletOption(event.data)
                }
            }
            else -> {}
        }
    }

    abstract fun subscribeToOffers(callback: (List<WalletItem>?, Quote?) -> Unit)

    abstract fun getSubmitClickListener(): View.OnClickListener

    abstract fun bindOffers(view: View, quote: Quote?, offers: List<WalletItem>)

    private fun bindOffersPager(
        pager: ViewPager,
        fragment: BaseWalletFragment,
        indicator: WormDotsIndicator,
        resource: Resource<*>
    ) {
        // Loading states are skipped, and a failed settings load still attaches the pager, so
        // offers appear either way.
        if (resource.status == Status.SUCCESS ||
            resource.status == Status.ERROR) {
            pager.adapter = fragment.pagerAdapter
            // Missing settings data yields false, leaving card backgrounds visible.
            val isBgHidden = (resource.data as AppSettings?)?.isWalletCardBackgroundImageHidden ?: false
            fragment.pagerAdapter?.setCardBackgroundHidden(isBgHidden)
            indicator.setViewPager(pager)
        }
    }

    open fun setupOffersPager(
        view: View,
        items: List<WalletItem>
    ) {
        val indicator = view.findViewById<WormDotsIndicator>(ViewIds.dots)
        val pager = view.findViewById<ViewPager>(ViewIds.viewPager)
        val paddingInPixel = view.resources.getDimension(R.dimen.pager_padding).toInt()

        // The dots are only ever made visible here, so with one item they keep whatever visibility
        // the layout gives them.
        if (items.size > 1) {
            view.findViewById<WormDotsIndicator>(ViewIds.dots).isVisible = true
        }

        // Turning off clipToPadding with side padding lets neighbouring pages show at the edges.
        pager.clipToPadding = false
        pager.setPadding(paddingInPixel, 0, paddingInPixel, paddingInPixel)
        pager.pageMargin = view.resources.getDimension(R.dimen.page_margin).toInt()

        // When the fragment has no activity, no adapter, listener or settings observer is set up.
        activity?.let {
            // Create a new pager adapter; it is attached to the pager once the app settings load
            pagerAdapter = WalletPagerAdapter(items, it)
            pagerAdapter?.events?.subscribe {
                handleWalletAction(view, this, it)
            }

            val listener = OffersPageChangeListener(items, this, view)

            // Each call adds one more page listener and one more settings observer to the same
            // pager.
            pager.addOnPageChangeListener(listener)
            // attach the adapter and indicator after the app settings result
            viewModel.getAppSettings().loadSettings(true).observe(this) { resource ->
                bindOffersPager(pager, this, indicator, resource)
            }
        }
    }

    abstract fun showOfferDetails(view: View, type: String, balance: Float?, currency: Float)

    abstract fun updateOfferList(view: View, offers: List<WalletItem>)

    private fun loadOffers(view: View) {
        // A null or empty offer list shows an error and leaves the pager untouched.
        subscribeToOffers { items, quote ->
            if (items.isNullOrEmpty()) {
                showErrorMessage(R.string.wallet_offers_loading_failed)
            } else {
                setupOffersPager(view, items)
                // Presets details and the shared option for the first offer, doing for page 0 what
                // onPageSelected does for later pages.
                val item = items.firstOrNull()
                if (item != null) {
                    showOfferDetails(view, item.currency, item.cost, item.balance ?: item.cost)
                    paymentSharedViewModel.setWalletOption(item)
                }
                updateOfferList(view, items)
                bindOffers(view, quote, items)
            }
        }
    }

    open fun submitWalletPurchase(paymentItem: PaymentMethod, walletItem: WalletItem) {
        val isPaypal = paymentItem is PayPalPaymentMethod
        val isGooglePay = paymentItem is GooglePayPaymentMethod
        val cardPaymentMethod = paymentItem as? CardPaymentMethod
        // Returns without touching the shared model unless the method is PayPal, Google Pay or a
        // card.
        if (!isPaypal && !isGooglePay && cardPaymentMethod == null) {
            return
        }

        val payment = when {
            isPaypal -> "paypal"
            isGooglePay -> "googlepay"
            // A card with no card or no type gives an empty payment string.
            cardPaymentMethod != null -> cardPaymentMethod.card?.type.orEmpty()
            else -> ""
        }
        // Card id is null for PayPal and Google Pay; for a card with id 5 and type visa, an offer
        // costing 20 with no balance gives id 5, payment visa, and 20 for both balance and cost.
        val walletMethod = WalletPurchasePaymentMethod(
            WalletPurchaseData(
                cardPaymentMethod?.card?.id,
                payment,
                walletItem.offerId,
                walletItem.title,
                walletItem.currency,
                walletItem.balance ?: walletItem.cost,
                walletItem.cost,
                walletItem.type,
                walletItem.color,
                null
            )
        )
        paymentSharedViewModel.setSelectedMethod(walletMethod)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar).apply {
            title = activity?.getString(R.string.select_wallet)
        }
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)
        // Scoped to the activity so other screens in it share the same selection; a null activity
        // or one that is not a FragmentActivity throws, and this must be set before the observers
        // and loadOffers that read it.
        paymentSharedViewModel = (activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity"))

        paymentSharedViewModel.selectedMethod.observe(this) {
            updatePaymentSelector(view, this, it)
        }

        paymentSharedViewModel.selectedCard.observe(this) {
            onCardSelected(this, view, it)
        }

        loadOffers(view)
        // If the LoadingButton exposes no inner button, no submit listener is set.
        val button = view.findViewById<LoadingButton>(ViewIds.loadingButton).getButton()
        button?.setOnClickListener(getSubmitClickListener())
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // Inflated without attaching to container, leaving placement to the caller.
        return inflater.inflate(R.layout.view_new_wallet, container, false)
    }

    override fun initServices() {
        super.initServices()
        // Runs after the base services are initialised.
        ScreenTracker.track(this)
    }

    companion object {
    }
}
