/*
 * Runs the wallet-offer payment screen for one quote: it loads the quote to build offer items,
 * picks a default payment method, lets the user change it and submits the purchase. The quote
 * observer hands offer items to the base class callback, and the base class is then expected to
 * call bindOffers. bindOffers registers the card and user observers that fill in the default
 * selection. The default goes both onto the PaymentSelector view and into the view model. The
 * cached availableCards list decides whether tapping the selector opens the card list or the
 * add-payment flow.
 */
package app.ui.payment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.parkgenius.ParkGenius.R
import payment.CardPaymentMethod
import payment.GooglePayPaymentMethod
import payment.PayPalPaymentMethod
import app.ui.payment.WalletPagerAdapter.WalletItem
import app.styleable.ViewIds
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedOfferPaymentMethods
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.data.user.User
import io.parking.core.ui.widgets.details.DetailsView
import io.parking.core.ui.widgets.payment.PaymentSelector
import app.ui.dialog.actionSheet
import overlay.ConfigItem

class WalletPaymentFragment(args: Bundle) : BaseWalletFragment(args) {

    override fun getScreenName(): String = "select_wallet"

    private val clickListener = View.OnClickListener {
        onConfirmClick(args, it)
    }

    override fun getSubmitClickListener(): View.OnClickListener = clickListener

    /**
     * Uses the current payment item on the selector as a guard only. The purchase itself uses the
     * view model's selected method and the shared wallet option, and nothing happens if either of
     * those is null.
     */
    private fun onConfirmClick(args: Bundle, view: View?) {

        val paymentSelector = this.view?.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        val selectedPaymentOption = paymentSelector?.paymentItem

        if (selectedPaymentOption == null) {
            // Falls back to a fixed English message when resources is null, so the user still sees
            // a validation message.
            var validationMessage = resources?.getString(R.string.error_payment_type_required)
            if (validationMessage == null) {
                validationMessage = "Please select a valid payment type to continue"
            }
            applyConfigs(ConfigItem.fromMessage(validationMessage))
            return
        }
        val selectedWallet = viewModel.getSelectedMethod().value
        val selectedCard = paymentSharedViewModel.getWalletOption()
        if (selectedWallet != null && selectedCard != null) {
            submitWalletPurchase(selectedWallet, selectedCard)

            // The pending flag is set only when the screen was opened from the checkout card list,
            // as recorded by newInstance.
            val fromCheckoutCardList: Boolean = args.getBoolean("FROM_CHECKOUT_CARD_LIST")
            if (fromCheckoutCardList) {
                paymentSharedViewModel.setPending(true)
            }
            registerRouterListener()
        }
    }

    private fun onQuoteLoaded(
        callback: (walletOffers: List<WalletItem>?, quote: Quote?) -> Unit,
        quote: Quote?
    ) {

        // A null quote still reaches the callback, as (null, null), so the caller can tell that
        // nothing is available.
        if (quote == null) {
            callback(null, quote)
            return
        }

        val offers = getOfferOptions(quote)
        // Offer options without an offer are dropped by mapNotNull, so the list can be shorter
        // than getOfferOptions returned.
        val allOfferItems = offers.mapNotNull {
            it.offer?.run {
                WalletItem(
                        id.toLong(),
                        PaymentOption.PaymentOptionKeys.OFFER.name,
                        quote.currency,
                        it.offerBalance,
                        it.offerCost,
                        name ?: "Default Offer Name",
                        null,
                )
            }
        }

        callback(allOfferItems, quote)
    }

    private fun onCardsLoaded(
        validPaymentMethods: ArrayList<String>,
        view: View,
        resource: Resource<List<Card>>?,
    ) {
        // Loading and error results are ignored, which leaves availableCards and the selection
        // unchanged.
        if (resource == null || resource.status != Status.SUCCESS) {
            return
        }

        resource.data?.let {
            // Cached for onPaymentSelectorClicked, which uses it to choose between the card list
            // and the add-card path.
            availableCards = it
        }

        val selectedPayment = viewModel.getSelectedMethod().value
        // An existing selection, whether made by the user or by onUserLoaded, is never replaced by
        // the default card.
        if (selectedPayment != null) {
            return
        }

        // Prefer the last used card, otherwise any card of an accepted type
        val defaultCard = resource.data?.find { card -> card.id == viewModel.getLastUsedCardId() }
        // If the last used card is in the list, it alone is kept, even when its type is not
        // accepted. Otherwise only cards whose type is in validPaymentMethods are kept. For
        // example, with no last used card and accepted ["visa"], cards [amex, visa] leave [visa].
        val paymentCards = defaultCard?.let { resource.data?.filter { it.id == viewModel.getLastUsedCardId() } } ?: resource.data?.filter { validPaymentMethods.contains(it.type) }

        val firstCard = paymentCards?.firstOrNull()

        firstCard?.run {
            val defaultSelected = CardPaymentMethod(this)
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.paymentItem = defaultSelected
            viewModel.selectMethod(defaultSelected)
        }
    }

    private fun onUserLoaded(view: View, resource: Resource<User>?) {
        if (resource == null || resource.status != Status.SUCCESS) {
            return
        }
        val selectedCard = paymentSharedViewModel.selectedCard.value
        // Only switches the selector to PayPal when the shared view model's selected card has type
        // "paypal" and the user has a paypalId.
        if (selectedCard?.type != "paypal") {
            // Return early if we don't have paypal or a payment method picked
            return
        }

        resource.data?.let {
            it.paypalId?.let { paypalId ->
                // Update to use PayPal method directly
                val singlePaymentMethod = PayPalPaymentMethod(paypalId.toLong())
                view.findViewById<PaymentSelector>(ViewIds.paymentSelector)?.paymentItem = singlePaymentMethod
                viewModel.selectMethod(singlePaymentMethod)
            }
        }
    }

    private fun onPaymentSelectorClicked(allOfferItems: List<WalletItem>, quote: Quote, validPaymentMethods: ArrayList<String>, view: View) {
        val hasCards = availableCards.isNotEmpty()

        if (hasCards) {
            // Accepted methods are looked up for the offer at selectedPosition, so the card list
            // is restricted to what that offer's cost allows.
            val walletLabels = getAcceptedOfferPaymentMethods(quote, allOfferItems[selectedPosition].cost)?.paymentMethods ?: arrayListOf()

            navigationHandler.pushCheckoutPaymentList(
                    true, null, router, quote.zoneId, quote.id, walletLabels, null, this
            )
        } else {
            // getLong returns 0 when the key is absent, as it is when newInstance gets a null
            // quoteId, so 0 is mapped to null.
            val quoteId: Long? = args.getLong("QUOTE_ID").takeIf { it != 0L }
            val paymentOptions: List<String> = sortPaymentTypes(validPaymentMethods)

            if (paymentOptions.size > 1) {
                activity?.let { activity ->
                    actionSheet(activity) {
                        items = paymentOptions
                        // Compares the tapped label with localized strings. Google Pay is stored
                        // as the shared selection with an empty token, card or PayPal opens
                        // add-card, and any other label does nothing.
                        itemClickListener = { _, position ->
                            val paymentOption = paymentOptions[position]
                            when (paymentOption) {
                                getStringOrEmpty(R.string.google_pay) -> {
                                    val updatedPaymentOption = GooglePayPaymentMethod("")
                                    paymentSharedViewModel.setSelectedMethod(updatedPaymentOption)
                                }
                                getStringOrEmpty(R.string.credit_card), getStringOrEmpty(R.string.paypal) -> {
                                    navigationHandler.pushAddCard(router, quoteId, true)
                                }
                            }
                        }

                        build().show()
                    }
                }
            } else {
                // With one option or none, the action sheet is skipped and add-card opens
                // directly.
                navigationHandler.pushAddCard(router, quoteId, true)
            }
        }
    }

    override fun subscribeToOffers(callback: (walletOffers: List<WalletItem>?, quote: Quote?) -> Unit) {
        // The fragment is the lifecycle owner, so quote updates reach onQuoteLoaded only while the
        // fragment is active.
        viewModel.getQuote(args.getLong("QUOTE_ID")).run {
            observe(this@WalletPaymentFragment) { quote -> onQuoteLoaded(callback, quote) }
        }
    }

    override fun bindOffers(view: View, quote: Quote?, allOfferItems: List<WalletItem>) {

        if (quote == null) return

        // Reads allOfferItems[0], so the list must not be empty. The accepted methods for the
        // first offer's cost then apply to card defaulting and to the add-payment options.
        val validPaymentMethodsArrayList = getAcceptedOfferPaymentMethods(quote, allOfferItems[0].cost)?.paymentMethods ?: arrayListOf()

        viewModel.getCards().observe(this@WalletPaymentFragment) { resource: Resource<List<Card>>? ->
            onCardsLoaded(validPaymentMethodsArrayList, view, resource)
        }

        viewModel.getUser().observe(this@WalletPaymentFragment) { resource: Resource<User>? ->
            onUserLoaded(view, resource)
        }

        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).run {
            setOnClickListener { v ->
                onPaymentSelectorClicked(allOfferItems, quote, validPaymentMethodsArrayList, v)
            }
        }
    }

    /**
     * Clears the detail rows first so repeated calls don't stack rows. When offerCost is present,
     * the wallet row shows the cost and a discount of balance minus cost is added. For example, a
     * balance of 50 and a cost of 40 give a discount of 10. Without a cost, the wallet row shows
     * the balance and there is no discount row. The total row always shows offerBalance.
     */
    override fun showOfferDetails(view: View, currency: String, offerCost: Float?, offerBalance: Float) {
        (view.findViewById<DetailsView>(ViewIds.detailsView).run {
            findViewById<LinearLayout>(ViewIds.detailItems)
        }).removeAllViews()
        val title = view.resources.getString(R.string.payment)
        val balance = view.resources.getString(R.string.wallet_value)
        val discount = view.resources.getString(R.string.discount)

        val balanceItem = DetailsView.DetailItem(
            DetailsView.ItemType.FEE,
            Pair(balance, DetailsView.Amount(offerBalance, currency))
        )

        val discountAmount = offerCost?.let { offerCost -> offerBalance - offerCost }
        val wallet = offerCost?.let { offerCost ->
            DetailsView.DetailItem(
                DetailsView.ItemType.FEE,
                Pair(balance, DetailsView.Amount(offerCost, currency))
            )
        }
        val discountDetailItem = discountAmount?.let {
            DetailsView.DetailItem(
                DetailsView.ItemType.FEE,
                Pair(discount, DetailsView.Amount(it, currency))
            )
        }

        val total = DetailsView.DetailItem(DetailsView.ItemType.TITLE, title)
        val amount = DetailsView.DetailItem(
            DetailsView.ItemType.TOTAL,
            DetailsView.Amount(offerBalance, currency)
        )

        // Rows appear in this order: title, wallet value, discount if present, total.
        val dataItems = listOfNotNull(total, wallet ?: balanceItem, discountDetailItem, amount)

        view.findViewById<DetailsView>(ViewIds.detailsView).setDetailItems(dataItems)
    }

    override fun updateOfferList(view: View, offers: List<WalletItem>) {}

    companion object {
        /**
         * The quote ID is stored only when it is non-null, and readers treat a missing key as 0.
         */
        fun newInstance(quoteId: Long?, isFromCheckoutCardList: Boolean): WalletPaymentFragment {
            val args = Bundle()
            if (quoteId != null) {
                args.putLong("QUOTE_ID", quoteId)
            }
            args.putBoolean("FROM_CHECKOUT_CARD_LIST", isFromCheckoutCardList)
            return WalletPaymentFragment(args)
        }
    }

}
