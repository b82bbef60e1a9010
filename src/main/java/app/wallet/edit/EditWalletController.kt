/*
 * Runs the screen for editing one wallet: it loads the wallet whose id is stored under WALLET_ID,
 * then fills the offer card, balance, payment selector and reload amount picker. Wallet, card and
 * app settings data arrive as LiveData Resource streams, which are observed from onAttach and
 * handled by status. A payment method chosen on the pushed selection screen comes back through an
 * activity-scoped shared view model and is used once, guarded by its confirmed flag. Pressing the
 * button runs a chain: update the wallet, then reload the wallet list, then register the router
 * listener, with the loading spinner shown until that chain ends.
 */
package app.wallet.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import payment.CardPaymentMethod
import payment.GooglePayPaymentMethod
import payment.PayPalPaymentMethod
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.dialog.CurrencyFormatter
import app.settings.AppSettings
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.getAllAcceptedOfferPaymentTypes
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.ui.widgets.picker.reloadamount.ReloadAmountPicker
import navigation.ScreenNavigator
import java.util.Locale
import overlay.ConfigItem
import picker.PickerContracts
import tracking.ScreenTracker
import javax.inject.Inject

/**
 * Screen controller built from a bundle that holds the wallet id under WALLET_ID; newInstance is
 * what writes that key.
 */
class EditWalletController(args: Bundle) : PaymentScreenController(args) {
    override fun getScreenName() = "edit_wallet"

    /**
     * Injected; it must be set before onAttach runs, or any access throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModel: EditWalletViewModel
    @Inject
    lateinit var navHandler: ScreenNavigator

    /**
     * Scoped to the activity, so every screen that gets it through ViewModelProvider on the same
     * activity sees the same paymentItem and confirmed values; it is assigned in onAttach.
     */
    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel

    override fun onAttach(view: View) {
        super.onAttach(view)
        bindToolbar(view.findViewById<Toolbar>(ViewIds.toolbar))
        view.findViewById<TextView>(ViewIds.toolbarTitle).text =
            view.resources.getString(R.string.manage_wallet)
        // Without an activity the screen cannot get the shared model, so it throws; an activity
        // that is not a FragmentActivity fails the cast instead.
        sharedEditWalletViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(SharedEditWalletViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // Bundle.getLong returns 0 if the key is missing, so a controller not built by newInstance
        // asks for wallet 0.
        viewModel.getWallet(args.getLong("WALLET_ID")).observe(this) { resource ->
            onWalletResult(view, resource)
        }
        // If the inner button is null, no click handler is attached and an update can never start.
        view.findViewById<LoadingButton>(ViewIds.loadingButton).button?.setOnClickListener { onPayClicked(view) }
        viewModel.appSettingsRepository.loadSettings(true).observe(this) { resource ->
            updateWarningVisibility(view, resource)
        }
    }

    /**
     * Either show a server error message or put wallet data onto the view.
     */
    private fun onWalletResult(view: View, resource: Resource<Wallet>) {
        // LOADING and other statuses are ignored, so the view keeps its current state until a
        // final result arrives; an ERROR that still carries wallet data binds that data, and only
        // an ERROR without data shows the server error.
        when (resource.status) {
            Status.SUCCESS -> resource.data?.let { bindWallet(view, it) }
            Status.ERROR -> {
                val data = resource.data
                if (data == null) {
                    registerRouterListener()
                    showServerError()
                } else {
                    bindWallet(view, data)
                }
            }
            else -> {
            }
        }
    }

    private fun onPayClicked(view: View) {
        val selector = view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
        // With nothing selected, a message config is applied and no request is sent; if resources
        // are unavailable, the message is empty.
        if (selector.paymentItem == null) {
            val text = resources?.getString(R.string.error_payment_type_required) ?: ""
            applyConfigs(ConfigItem.fromMessage(text))
        } else {
            val paymentOption = view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem ?: return
            // The third argument is true exactly when an amount is set: rechargeAmount 20f sends
            // (id, option, true, 20f), and null sends (id, option, false, null).
            viewModel.updateWallet(args.getLong("WALLET_ID"), paymentOption, viewModel.rechargeAmount != null, viewModel.rechargeAmount)
                    .observe(this@EditWalletController) { resource ->
                        onUpdateResult(view, resource)
                    }
        }
    }

    /**
     * LOADING turns the spinner on and ERROR turns it off, while SUCCESS leaves it running until
     * onWalletsLoaded sees the reloaded wallet list.
     */
    private fun onUpdateResult(view: View, result: Resource<*>) {
        when (result.status) {
            Status.SUCCESS -> viewModel.walletRepository.wallets.observe(this) { onWalletsLoaded(view, it) }
            Status.ERROR -> {
                showServerError()
                view.findViewById<LoadingButton>(ViewIds.loadingButton).setLoading(false)
            }
            Status.LOADING -> view.findViewById<LoadingButton>(ViewIds.loadingButton).setLoading(true)
            else -> {
            }
        }
    }

    /**
     * Both a successful and a failed wallet list reload end the spinner and register the router
     * listener; LOADING keeps waiting.
     */
    private fun onWalletsLoaded(view: View, result: Resource<*>) {
        when (result.status) {
            Status.SUCCESS, Status.ERROR -> {
                view.findViewById<LoadingButton>(ViewIds.loadingButton).setLoading(false)
                registerRouterListener()
            }
            else -> {
            }
        }
    }

    /**
     * Only final statuses are handled; with no settings data the flag defaults to false, so the
     * warning image is shown, and a layout without that image is skipped by the safe call.
     */
    private fun updateWarningVisibility(view: View, appSettings: Resource<AppSettings>) {
        if (appSettings.status == Status.SUCCESS || appSettings.status == Status.ERROR) {
            val settings = appSettings.data
            val isWalletCardBackgroundImageHidden = settings?.isWalletCardBackgroundImageHidden ?: false
            view.findViewById<ImageView>(ViewIds.warningImage)?.visibility =
                if (isWalletCardBackgroundImageHidden) View.GONE else View.VISIBLE
        }
    }

    /**
     * Order matters: populateViews first sets the selector from the wallet's own payment fields,
     * then setupPaymentSelector may overwrite that with a confirmed shared choice or the last used
     * card.
     */
    private fun bindWallet(view: View, wallet: Wallet) {
        populateViews(view, wallet)
        setupPaymentSelector(view, wallet)
        setupToolbar(wallet)
        viewModel.getWallet(args.getLong("WALLET_ID")).removeObservers(this)
    }

    private fun setupPaymentSelector(view: View, wallet: Wallet) {
        val sharedPaymentOption = sharedEditWalletViewModel.paymentItem
        // A confirmed shared choice takes priority and is consumed by clearing confirmed, so it
        // applies once while paymentItem stays set; otherwise the card list is observed to look
        // for the last used card.
        if (sharedPaymentOption != null && sharedEditWalletViewModel.confirmed) {
            sharedEditWalletViewModel.confirmed = false
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = sharedPaymentOption
        } else {
            viewModel.cards.observe(this) { resource ->
                onCardsLoaded(wallet, view, resource)
            }
        }
        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).setOnClickListener { openPaymentSelection(wallet) }
    }

    /**
     * Non-SUCCESS results are ignored; cards are kept only if the offer accepts their type, and
     * the one matching the stored last used id is applied. For example, if the last used card has
     * a type the offer does not list, nothing is applied and the selector keeps the value from
     * populateViews.
     */
    private fun onCardsLoaded(wallet: Wallet, view: View, resource: Resource<List<Card>>) {
        if (resource.status != Status.SUCCESS) {
            return
        }
        val supportedCards = resource.data?.filter { wallet.offer.paymentMethods.contains(it.type) }
        val lastUsedCard = supportedCards?.filter { it.id == viewModel.lastUsedCardId }
        lastUsedCard?.firstOrNull()?.let { card ->
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = CardPaymentMethod(card)
        }
    }
    /**
     * Pushes the payment methods screen with this controller, the flag true and the payment types
     * the wallet's offer accepts.
     */
    private fun openPaymentSelection(wallet: Wallet) {
        navHandler.pushPaymentMethods(
                router,
                this,
                true,
                wallet.getAllAcceptedOfferPaymentTypes()
        )
    }

    /**
     * Tints the history icon with the accent colour, and activity!! throws if no activity is
     * attached; menu clicks are handled with the bound wallet captured.
     */
    private fun setupToolbar(wallet: Wallet) {
        getToolbar()?.apply {
            inflateMenu(R.menu.menu_edit_wallet)
            menu.findItem(R.id.action_view_wallet_history).icon?.setTint(ContextCompat.getColor(activity!!, R.color.colorAccent))
            setOnMenuItemClickListener { onMenuItemSelected(wallet, it) }
        }
    }

    /**
     * The history item opens the currency screen for this wallet's id and offer currency and
     * consumes the click; other items go to the base handler.
     */
    private fun onMenuItemSelected(wallet: Wallet, menuItem: MenuItem): Boolean {
        return if (menuItem.itemId == R.id.action_view_wallet_history) {
            navHandler.pushWalletCurrency(router, wallet.id, wallet.offer.currency)
            true
        } else super.onOptionsItemSelected(menuItem)
    }

    /**
     * The selector is set from the wallet fields in order card, PayPal, then Google Pay, each
     * overwriting the one before it, so a wallet with both a card and a paypal_id shows PayPal.
     */
    private fun populateViews(view: View, wallet: Wallet) {
        with(view.findViewById<View>(ViewIds.walletCard)) {
            findViewById<AppCompatTextView>(ViewIds.offerName).text = wallet.offer.name
            findViewById<AppCompatTextView>(ViewIds.balanceText).text = CurrencyFormatter.format(
                    wallet.balance, wallet.offer.currency, view.context)
        }

        wallet.card?.let {
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = CardPaymentMethod(it)
        }

        wallet.paypal_id?.let {
            view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = PayPalPaymentMethod(it.toLong())
        }

        wallet.thirdParty?.let {
            // Only the enum name lowercased with Locale.ROOT matches, so the device locale does
            // not change the result; other thirdParty values leave the selector as it is.
            if (it == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT)) {
                view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem = GooglePayPaymentMethod("")
            }
        }

        // Seeds the view model with the stored amount, so an update sent without touching the
        // picker still carries it.
        viewModel.rechargeAmount = wallet.rechargeAmount

        val rechargeAmountPicker = view.findViewById<ReloadAmountPicker>(ViewIds.reloadAmountPicker)
        // A selection writes the value both to the view model, which the update sends, and to the
        // picker's shown amount; onNothingSelected changes neither.
        rechargeAmountPicker.setListener(object : PickerContracts.AmountPickerListener<ReloadAmountPicker.ChargeOption> {
            override fun onNothingSelected() {}
            override fun onItemSelected(item: ReloadAmountPicker.ChargeOption) {
                viewModel.rechargeAmount = item.value
                rechargeAmountPicker.rechargeAmount = item.value
            }
        })
        // Each charge option of the offer becomes a picker option with its fee, its value and the
        // offer's currency.
        val chargeOptions = wallet.offer.chargeOptions.map {
            ReloadAmountPicker.ChargeOption(
                    it.fee,
                    it.value,
                    wallet.offer.currency
            )
        }
        rechargeAmountPicker.setItems(chargeOptions)
        rechargeAmountPicker.rechargeAmount = wallet.rechargeAmount
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_edit_wallet, container, false)

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    companion object {
        /**
         * Stores the id under WALLET_ID, the key that each getLong call in this controller reads.
         */
        fun newInstance(walletId: Long): EditWalletController {
            val args = Bundle().apply {
                putLong("WALLET_ID", walletId)
            }
            return EditWalletController(args)
        }
    }
}
