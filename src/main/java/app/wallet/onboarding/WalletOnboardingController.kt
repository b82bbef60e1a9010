/*
 * A wallet onboarding screen that loads wallet offers from the view model, turns each into a pager
 * item for the callback, and switches the loading button on or off by load status. The loaded
 * offers are cached in `offers`. bindOffers, updateOfferList and the submit listener read that
 * cache to match pager items to offers by id, choose a default card, fill the reload amount picker
 * and find the accepted cards. Any of these that run before a successful load find no offer and
 * fall back to their null paths.
 */
package app.wallet.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.payment.BaseWalletFragment
import app.ui.payment.WalletPagerAdapter
import com.parkgenius.ParkGenius.R
import app.styleable.ViewIds
import extensions.visibleOrGone
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.wallet.Offer
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.ui.widgets.picker.reloadamount.ReloadAmountPicker
import login.AuthNavigator
import overlay.ConfigItem
import payment.CardPaymentMethod
import picker.PickerContracts
import javax.inject.Inject

class WalletOnboardingController : BaseWalletFragment() {

    /**
     * Set only when a load succeeds, and null until then. While it is null, offer lookups return
     * null, cards are not filtered by offer, the picker gets no items and submit shows the
     * loading-failed error.
     */
    private var offers: List<Offer>? = null
    @Inject
    lateinit var onBoardingNavigationEventHandler: AuthNavigator

    override fun getScreenName() = "select_wallet_onboarding"

    override fun subscribeToOffers(callback: (List<WalletPagerAdapter.WalletItem>?, Quote?) -> Unit) {
        viewModel.getWalletOffers().observe(this, { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    showWalletInfo()

                    view?.findViewById<LoadingButton>(ViewIds.loadingButton)?.setLoading(false)
                    // The list is cached before the callback runs, so any code the callback
                    // reaches that reads `offers` sees the new list.
                    offers = resource.data

                    // Each offer keeps its id, the OFFER key name, its currency, its initial
                    // charge fee and its name. Null data gives a null list, and the quote is
                    // always null here.
                    callback(resource.data?.map {
                        WalletPagerAdapter.WalletItem(
                            it.id,
                            PaymentOption.PaymentOptionKeys.OFFER.name,
                            it.currency,
                            null,
                            it.initialCharge.fee,
                            it.name,
                            null
                        )
                    }, null)
                }
                Status.ERROR -> {

                    view?.findViewById<LoadingButton>(ViewIds.loadingButton)?.setLoading(false)
                    // On error the callback gets null for both the list and the quote.
                    callback(null, null)
                }
                Status.LOADING -> {

                    view?.findViewById<LoadingButton>(ViewIds.loadingButton)?.setLoading(true)
                }
            }
        })
    }

    override fun setupOffersPager(
        view: View,
        list: List<WalletPagerAdapter.WalletItem>
    ) {
        super.setupOffersPager(view, list)
        pagerAdapter?.setChicagoStyle(true)
    }

    /**
     * The body is empty, so this screen shows no offer details.
     */
    override fun showOfferDetails(view: View, currency: String, fee: Float?, amount: Float) {

    }

    override fun getSubmitClickListener() = clickListener

    private val clickListener: View.OnClickListener = View.OnClickListener {
        // `view` is null before the fragment's view exists, and then this path shows the error
        // below.
        val selectedPayment = view?.findViewById<PaymentSelector>(R.id.paymentSelector)?.paymentItem

        if (selectedPayment == null) {
            // An English literal is used when resources is null.
            applyConfigs(ConfigItem.fromMessage(resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue"))
            return@OnClickListener
        }

        // Navigation needs a selected wallet option. If it is null, the click does nothing and
        // shows no message.
        paymentSharedViewModel.getWalletOption()?.let { offerOption ->
            val acceptedCards = offers?.firstOrNull()?.acceptedCards
            // Offers that are not loaded and an empty card list both end here.
            if (acceptedCards.isNullOrEmpty()) {
                showErrorMessage(R.string.wallet_offers_loading_failed)
            } else onBoardingNavigationEventHandler.openWalletPayment(router, acceptedCards)
        }
    }

    override fun bindOffers(
        view: View,
        quote: Quote?,
        walletItems: List<WalletPagerAdapter.WalletItem>
    ) {
        // Only the first wallet item is matched, so walletItems must not be empty.
        val offer = offers?.find { offer -> offer.id == walletItems[0].offerId }
        // A method already chosen in the shared view model takes precedence, and cards are fetched
        // only when there is none.
        paymentSharedViewModel.selectedMethod.value?.let { paymentItem ->
            view.findViewById<PaymentSelector>(R.id.paymentSelector).paymentItem = paymentItem
        } ?: run {

            viewModel.getCards().observe(this, {
                when (it.status) {
                    Status.SUCCESS -> {
                        // With no last used card every card is kept. Otherwise only the card whose
                        // id matches it remains. With an offer, cards must also have a type that
                        // the offer lists.
                        val paymentsList =
                            it.data?.filter { card ->
                                viewModel.getLastUsedCardId()?.let { walletId -> card.id == walletId } ?: true
                            }
                                ?.filter {
                                    if (offer != null) {
                                        offer.paymentMethods.contains(it.type)
                                    } else {
                                        true
                                    }
                                }


                        if (paymentsList != null) {
                            // Only the first remaining card is selected. With last used id 7 and
                            // cards 5 and 7, card 7 is picked if the offer lists its type.
                            // Otherwise nothing is selected.
                            paymentsList.firstOrNull()?.let { card ->
                                val payment = CardPaymentMethod(card)
                                view.findViewById<PaymentSelector>(R.id.paymentSelector)?.paymentItem =
                                    payment
                                // The card is recorded in the view model as well as shown in the
                                // selector.
                                viewModel.selectMethod(payment)
                            }
                        }
                    }
                    else -> {}
                }
            })
        }

        view.findViewById<PaymentSelector>(R.id.paymentSelector).setOnClickListener {
            // The matched offer's payment methods are passed on, or null when no offer matched.
            onBoardingNavigationEventHandler.openPayment(router, this, offer?.paymentMethods)
        }
    }

    override fun updateOfferList(
        view: View,
        walletItems: List<WalletPagerAdapter.WalletItem>
    ) {
        val offerAmountsPicker =
            view.findViewById<ReloadAmountPicker>(R.id.amountsPicker)
        offerAmountsPicker.setTitle(getStringOrEmpty(R.string.reload_amount))
        var listener = object :
            PickerContracts.AmountPickerListener<ReloadAmountPicker.ChargeOption> {
            override fun onItemSelected(item: ReloadAmountPicker.ChargeOption) {
                // The tip is stored in the shared view model, so a later call reads it back as the
                // picker amount.
                paymentSharedViewModel.tip = item.value
                offerAmountsPicker.rechargeAmount = item.value
            }

            override fun onNothingSelected() {

            }

        }
        offerAmountsPicker.setListener(listener)
        val offerTip =
            offers?.firstOrNull {
                // This uses the same first-item id match as bindOffers.
                it.id == walletItems[0].offerId
            }

        offerTip?.let {
            offerAmountsPicker.setItems(
                offerTip.chargeOptions.map { offerItem ->
                    ReloadAmountPicker.ChargeOption(
                        fee = offerItem.fee,
                        value = offerItem.value,
                        currency = offerTip.currency
                    )
                })

            offerAmountsPicker.rechargeAmount =
                paymentSharedViewModel.tip ?: offerTip.initialCharge.value
        }

    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false, so the caller is left to attach the returned view.
        val rootView = inflater.inflate(
            R.layout.view_new_wallet_onboarding,
            container,
            false
        )

        return rootView
    }


    /**
     * Runs on a successful offers load. It fills the info text with the app name and makes the
     * text and the payment selector visible.
     */
    private fun showWalletInfo() {
        view?.also { view ->
            view.findViewById<TextView>(R.id.walletInfoText)?.text =
                view.resources?.getString(R.string.wallet_info, getStringOrEmpty(R.string.app_name))
            view.findViewById<TextView>(R.id.walletInfoText)?.visibleOrGone(true)
            // Unlike the text view, this lookup has no null check, so the layout must contain the
            // selector.
            view.findViewById<PaymentSelector>(R.id.paymentSelector).visibleOrGone(true)
        }
    }

}
