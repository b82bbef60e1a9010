/*
 * Shows the checkout screen's list of saved cards and wallets, along with PayPal and Google Pay
 * entries, and stores the user's pick in a view model scoped to the activity. On view creation it
 * sets the zone id, builds the adapter from the bundle written by newInstance, and merges the
 * wallet and card LiveData into one status stream. That stream drives the loading, success and
 * error views, and the lists reach the adapter only after two successes. Picking a valid item
 * records it in the shared view model and calls registerRouterListener, while an invalid item
 * opens its edit screen instead. initServices has to run before onViewCreated, because
 * onViewCreated reads both lateinit view models.
 */
package app.checkout.payment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.dialog.OptionsBottomSheetFragment
import app.ui.dialog.OptionsViewModel
import app.ui.dialog.actionSheet
import com.parkgenius.ParkGenius.R
import extensions.addDisposable
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.reObserve
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import java.util.Locale
import javax.inject.Inject
import navigation.ScreenNavigator
import payment.CardPaymentMethod
import payment.GooglePayPaymentMethod
import payment.PayPalPaymentMethod
import payment.WalletPaymentMethod
import tracking.ScreenTracker
import widgets.ToolbarScrollListener

/**
 * Implements RefreshHandler so the retry action of the error status view can call back into
 * onRefresh.
 */
class PaymentListController(args: Bundle) : PaymentScreenController(args), StatusViews.RefreshHandler {

    @Inject
    lateinit var viewModelFactory: androidx.lifecycle.ViewModelProvider.Factory

    private lateinit var bottomSheetOptionsListViewModel: OptionsViewModel
    /**
     * Obtained from the activity's ViewModelProvider, so a selection made here stays readable by
     * other screens of the same activity.
     */
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    @Inject
    lateinit var navigationHandler: ScreenNavigator

    @Inject
    lateinit var viewModel: ZoneInfoViewModel

    private lateinit var adapter: PaymentMethodsAdapter
    /**
     * Written by the load callbacks and copied into the adapter only when the success count passes
     * one.
     */
    private lateinit var cards: List<Card>
    private lateinit var wallets: List<Wallet>

    /**
     * Number of SUCCESS statuses seen since the last observeData, which resets it to zero.
     */
    private var loadedCount: Int = 0
    // The mediator of the last observeData, which the next one stops observing.
    private var viewStatus: MediatorLiveData<Resource<Any?>>? = null

    /**
     * onOptionSelected matches the emitted value against these same string ids, so the two must
     * stay in step.
     */
    private val bottomSheetOptions: ArrayList<OptionsBottomSheetFragment.Option> = arrayListOf(
            OptionsBottomSheetFragment.Option(R.drawable.ic_creditcard, R.string.credit_card),
            OptionsBottomSheetFragment.Option(R.drawable.ic_wallet, R.string.prefunded_wallet)
    )

    /**
     * Kept as a field so that observeData can remove this exact instance from the previous
     * mediator.
     */
    private val viewStatusObserver: Observer<Resource<Any?>> = Observer {
        onViewStatusChanged(it)
    }

    private val optionSelectedObserver: Observer<Int?> = Observer {
        onOptionSelected(it)
    }

    companion object {


        /**
         * A null paymentOptions leaves the key unset, and null lists are stored as null arrays,
         * which bindData reads back as null adapter fields; for example, wallets 3 and 7 are
         * stored as the long array [3, 7].
         */
        fun newInstance(zoneId: Long, quoteId: Long, paymentOptions: List<String>?,
                        userWallets: List<Long>?,  flags: List<Boolean>?, fromPurchaseWallet: Boolean): PaymentListController {

            return PaymentListController(Bundle().apply {
                putLong("zone_id", zoneId)
                putLong("quote_id", quoteId)
                paymentOptions?.let {
                    putStringArrayList("payment_options", ArrayList(paymentOptions))
                }
                putLongArray("user_wallets", userWallets?.toLongArray())
                putBooleanArray("wallet_flags", flags?.toBooleanArray())
                putBoolean("from_purchase_wallet", fromPurchaseWallet)
            })
        }
    }

    private fun onCreditCardSelected() {
        navigateToAddCard()
    }

    private fun onPaypalSelected() {
        navigateToPaypal()
    }

    /**
     * Only the two bottom-sheet string ids do anything; a null or unknown value is ignored.
     */
    private fun onOptionSelected(it: Int?) {
        when (it) {
            R.string.credit_card -> {

                navigateToAddCard()
            }
            R.string.prefunded_wallet -> {

                navigateToAddWallet()
            }
        }
    }

    private fun navigateToAddCard() {
        navigationHandler.pushAddCard(router)
    }

    private fun navigateToAddWallet() {
        // Bundle.getLong returns 0 when quote_id is absent.
        navigationHandler.pushWalletPayment(router, args.getLong("quote_id"), this, true)
    }

    private fun navigateToPaypal() {
        navigationHandler.pushAddPaypal(router, args.getLong("quote_id"))
    }

    /**
     * Each flag is computed by lowercasing an enum name with Locale.ROOT and looking it up in the
     * bundle's option list; for example, a list holding "paypal" and one lowercased card name sets
     * payPalEnabled and supportsCards and leaves the wallet flags false. offerEnabled is also true
     * whenever walletEnabled is. If no option list was passed, the click is still consumed but
     * does nothing.
     */
    private fun onMenuItemClicked(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add_payment_method) {
            val paymentOptions = args.getStringArrayList("payment_options")

            if (paymentOptions != null) {
                val walletEnabled = paymentOptions.contains(PaymentMethodsAdapter.DisplayItem.DisplayItemType.WALLET.name.lowercase(Locale.ROOT))
                val offerEnabled = paymentOptions.contains(PaymentOption.PaymentOptionKeys.OFFER.name.lowercase(Locale.ROOT)) || walletEnabled
                val payPalEnabled = paymentOptions.contains(PaymentMethodsAdapter.DisplayItem.DisplayItemType.PAYPAL.name.lowercase(Locale.ROOT))
                val supportsCards = PaymentOption.PaymentOptionCreditCards.values().any { paymentOptions.contains(it.name.lowercase(Locale.ROOT)) }

                when (resolve(walletEnabled, offerEnabled, payPalEnabled, supportsCards)) {
                    PaymentMenuAction.ADD_CARD -> {

                        navigateToAddCard()
                    }
                    PaymentMenuAction.ADD_WALLET -> {

                        navigateToAddWallet()
                    }
                    PaymentMenuAction.SHOW_OPTIONS -> {

                        showOptionsSheet(bottomSheetOptions)
                    }
                    PaymentMenuAction.ADD_CARD_PAYPAL -> {

                        showPaymentSheet()
                    }
                    PaymentMenuAction.SHOW_ERROR -> {

                        this.showErrorMessage(R.string.existing_wallet_error)
                    }
                }

            }

            return true
        }

        // Any menu item other than add-payment-method goes to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts status tracking first and then creates the adapter that every later callback writes
     * into.
     */
    private fun bindData() {
        observeData()

        adapter = PaymentMethodsAdapter(activity as Context)
        // Registered in disposables, so the click stream is released together with the
        // controller's other subscriptions.
        disposables.addDisposable(adapter.items.subscribe {
            onPaymentItemClicked(it)
        })

        adapter.list = args.getBooleanArray("wallet_flags")?.toList()
        adapter.acceptedTypes = args.getStringArrayList("payment_options")
        adapter.walletIds = args.getLongArray("user_wallets")?.toList()

        viewModel.zone.observe(this, Observer {
            bindZone(it)
        })

        // The PayPal entry's availability follows the loaded user rather than the bundle's option
        // list.
        viewModel.loadUser(true).observe(this, Observer {
            bindPaypalStatus(it)
        })
    }

    /**
     * Expired cards and wallets that carry an error open their edit screens and return early,
     * leaving the shared selection unchanged; item types not listed here are ignored.
     */
    private fun onPaymentItemClicked(item: PaymentMethodsAdapter.DisplayItem) {
        when (item.type) {
            PaymentMethodsAdapter.DisplayItem.DisplayItemType.CARD -> {
                val card = item.data as Card

                if (card.isExpired()) {
                    navigationHandler.pushEditCard(router, card.id)
                    return
                }

                paymentSharedViewModel.setSelectedCard(card)
                paymentSharedViewModel.setSelectedMethod(CardPaymentMethod(card))
                registerRouterListener()
            }
            PaymentMethodsAdapter.DisplayItem.DisplayItemType.WALLET -> {
                val wallet = item.data as Wallet

                if (item.error != null) {
                    navigationHandler.pushEditWallet(router, wallet.id)
                    return
                }

                paymentSharedViewModel.setWallet(wallet)
                paymentSharedViewModel.setSelectedMethod(WalletPaymentMethod(wallet))
                registerRouterListener()
            }
            PaymentMethodsAdapter.DisplayItem.DisplayItemType.PAYPAL -> {
                paymentSharedViewModel.setSelectedMethod(PayPalPaymentMethod(0L))
                registerRouterListener()
            }
            PaymentMethodsAdapter.DisplayItem.DisplayItemType.GOOGLEPAY -> {
                paymentSharedViewModel.setSelectedMethod(GooglePayPaymentMethod(""))
                registerRouterListener()
            }
            else -> {}
        }
    }

    /**
     * A null resource or null data keeps whatever zone the adapter already holds.
     */
    private fun bindZone(it: Resource<Zone>?) {
        val zone = it?.data

        if (zone != null) {
            adapter.zone = zone
        }
    }

    /**
     * Loading and error emissions are skipped so they cannot reset the flag; on success, PayPal
     * counts as enabled exactly when the user has a paypalId.
     */
    private fun bindPaypalStatus(it: Resource<User>) {
        if (it.status != Status.SUCCESS) {
            return
        }

        adapter.payPalEnabled = it.data?.paypalId != null
    }

    /**
     * The status views act as the recycler's empty view, and scrolling is passed to the toolbar
     * through ToolbarScrollListener.
     */
    private fun setupRecycler(view: View) {
        val recycler = view.findViewById<EmptyViewRecyclerView>(ViewIds.recyclerView)
        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.setEmptyView(view.findViewById(ViewIds.statusViews))

        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        recycler.addOnScrollListener(ToolbarScrollListener(toolbar, activity as Activity))
    }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        this.bindToolbar(toolbar)
    }

    /**
     * Can run twice per show, from bindData and from onAttach; each run starts a fresh mediator and
     * a fresh count, and the earlier mediator is no longer observed.
     */
    private fun observeData() {
        loadedCount = 0
        this.viewStatus?.removeObserver(viewStatusObserver)

        // Both sources write into this single mediator, so each emission from either list replaces
        // the combined status. For example, wallets SUCCESS followed by cards SUCCESS brings
        // loadedCount to 2, and the lists are then shown.
        val viewStatus: MediatorLiveData<Resource<Any?>> = MediatorLiveData()
        viewStatus.addSource(viewModel.wallets) {
            onWalletsLoaded(viewStatus, it)
        }

        viewStatus.addSource(viewModel.cards) {
            onCardsLoaded(viewStatus, it)
        }

        viewStatus.reObserve(this, viewStatusObserver)
        // Stored so that the next observeData call can detach viewStatusObserver from it.
        this.viewStatus = viewStatus
    }

    /**
     * A missing list becomes empty, and only the status is forwarded with a null payload; a null
     * resource pushes null, which onViewStatusChanged ignores.
     */
    private fun onCardsLoaded(viewStatus: MediatorLiveData<Resource<Any?>>, it: Resource<List<Card>>?) {
        it?.let {
            cards = it.data ?: emptyList()
            viewStatus.value = Resource(it.status, null, null, null)
        } ?: run {
            viewStatus.value = null
        }
    }

    /**
     * Same handling as onCardsLoaded, applied to wallets.
     */
    private fun onWalletsLoaded(viewStatus: MediatorLiveData<Resource<Any?>>, it: Resource<List<Wallet>>?) {
        it?.let {
            wallets = it.data ?: emptyList()
            viewStatus.value = Resource(it.status, null, null, null)
        } ?: run {
            viewStatus.value = null
        }
    }

    /**
     * The choice made in the sheet reaches this screen only through the OptionsViewModel observer
     * registered in onViewCreated.
     */
    private fun showOptionsSheet(options: java.util.ArrayList<OptionsBottomSheetFragment.Option>) {
        val bottomSheet = OptionsBottomSheetFragment.newInstance(options)
        bottomSheet.show((activity as AppCompatActivity).supportFragmentManager, "bottom sheet")
    }

    private fun showPaymentSheet() {
        activity?.let {
            // The labels are built once and compared again on click, so the order of this list
            // sets which index means which option.
            val items = arrayOf(getStringOrEmpty(R.string.credit_card), getStringOrEmpty(R.string.paypal)).toList()

            actionSheet(it) {
                this.items = items
                // The chosen entry is matched by its displayed label
                itemClickListener = { _, i ->
                    when (items[i]) {
                        getStringOrEmpty(R.string.paypal) -> {
                            onPaypalSelected()
                        }
                        getStringOrEmpty(R.string.credit_card) -> {
                            onCreditCardSelected()
                        }
                        else -> {}
                    }
                }
                build().show()
            }
        }
    }

    /**
     * Example sequence: wallets LOADING, cards LOADING, wallets SUCCESS (count 1, nothing shown),
     * then cards SUCCESS (count 2, both lists pushed). Any later success refreshes the adapter
     * lists again.
     */
    private fun onViewStatusChanged(it: Resource<Any?>?) {
        when (it?.status) {
            Status.LOADING -> {
                view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.LOADING)
            }
            Status.SUCCESS -> {
                loadedCount++

                // Cards and wallets are both tracked; show them once more than one success has arrived
                if (loadedCount > 1) {
                    view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)

                    adapter.cards = cards
                    adapter.wallets = wallets
                }
            }
            Status.ERROR -> {
                showServerError()

                // Only the card list is cleared here; wallets keep their last value.
                adapter.cards = emptyList()
                view?.findViewById<StatusViews>(ViewIds.statusViews)?.setState(StatusViews.State.ERROR)
                view?.findViewById<StatusViews>(ViewIds.statusViews)?.setEmptyContent(resources?.getString(R.string.payments),
                        ContextCompat.getDrawable(activity as Context, R.drawable.cards))

                val views = view?.findViewById<StatusViews>(ViewIds.statusViews)
                // Wiring the refresh handler lets the retry action call onRefresh, which rebuilds
                // the status tracking.
                views?.setRefreshHandler(this)
            }
            else -> {}
        }
    }

    /**
     * Relies on initServices having set both view models. setZoneId runs before bindData
     * subscribes to viewModel.zone.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        viewModel.setZoneId(args.getLong("zone_id"))
        bottomSheetOptionsListViewModel.options.observe(this, optionSelectedObserver)

        // A pending flag left in the shared view model is cleared before registerRouterListener
        // runs, so it is handled once.
        if (paymentSharedViewModel.isPending) {
            paymentSharedViewModel.setPending(false)
            registerRouterListener()
        }

        setupToolbar(view)
        bindData()
        // Must follow bindData, since it assigns the lateinit adapter that bindData creates.
        setupRecycler(view)
    }

    override fun getScreenName(): String = "select_payment"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.view_checkout_payment_list, container, false)

        return view
    }

    /**
     * Back navigation goes through registerRouterListener, the same call a selection makes.
     */
    override fun navigateBack() {
        registerRouterListener()
    }

    /**
     * Both view models come from the activity's ViewModelProvider; a null activity throws. The
     * shared view model uses the injected viewModelFactory, so injection has to be complete by
     * this point.
     */
    override fun initServices() {
        super.initServices()

        ScreenTracker.track(this)

        bottomSheetOptionsListViewModel = (activity?.let {
            androidx.lifecycle.ViewModelProvider(it as FragmentActivity).get(OptionsViewModel::class.java)
        } ?: throw Exception("Invalid Activity"))

        paymentSharedViewModel = (activity?.let {
            androidx.lifecycle.ViewModelProvider(it as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity"))
    }

    /**
     * After the base class clears the menu, this inflates the add-payment-method item, tints its
     * icon with the accent color, and sends its clicks to onMenuItemClicked.
     */
    override fun clearToolbarMenu(toolbar: Toolbar) {
        super.clearToolbarMenu(toolbar)
        toolbar.inflateMenu(R.menu.menu_add_payment_method)
        toolbar.menu.findItem(R.id.action_add_payment_method).icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
        toolbar.setOnMenuItemClickListener {
            onMenuItemClicked(it)
        }
    }

    /**
     * The outcomes of resolve, each mapped to a single action in onMenuItemClicked.
     */
    enum class PaymentMenuAction {
        ADD_CARD,
        ADD_CARD_PAYPAL,
        ADD_WALLET,
        SHOW_OPTIONS,
        SHOW_ERROR
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        this.observeData()
    }

    /**
     * Rebuilds the mediator and resets the success count; whether the sources reload is up to the
     * view model.
     */
    override fun onRefresh() {
        observeData()
    }
}
