/*
 * Lists the user's saved cards, wallets, PayPal and Google Pay entries as a Conductor controller,
 * and lets the user pick one or add a new payment method. initServices observes CardListViewModel
 * state and a shared ToggleViewModel flag, and onViewCreated builds the adapter and recycler,
 * binds any cached state and sets up the toolbar. Each state emission goes through
 * onPaymentStateChanged, which chooses among the error, content, empty and loading states of
 * StatusViews. The Bundle flags written by newInstance decide what a row tap does: in edit-wallet
 * or onboarding mode the choice goes into activity-scoped shared view models, otherwise the tap
 * opens an edit screen.
 */
package app.payments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.checkout.payment.PaymentMethodsAdapter
import app.checkout.payment.SelectedPaymentSharedViewModel
import app.ui.PaymentScreenController
import app.ui.dialog.actionSheet
import app.wallet.edit.SharedEditWalletViewModel
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import navigation.ScreenNavigator
import payment.CardPaymentMethod
import payment.GooglePayPaymentMethod
import payment.PayPalPaymentMethod
import extensions.addDisposable
import extensions.setExpandable
import tracking.ScreenTracker
import java.util.ArrayList
import javax.inject.Inject

/**
 * Implements StatusViews.RefreshHandler so the retry action on the status view reaches onRefresh
 * and reloads all three requests.
 */
open class PaymentListController(args: Bundle) : PaymentScreenController(args), StatusViews.RefreshHandler {

    private val screenName = "payments"

    init {
        // Conductor keeps this controller's view while it is detached instead of releasing it.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    override fun getScreenName(): String = screenName

    @Inject
    lateinit var viewModel: CardListViewModel

    @Inject
    lateinit var navigationHandler: ScreenNavigator

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Activity-scoped and assigned only in initServices, so nothing may read it before that runs.
     */
    private lateinit var cardListSharedViewModel: ToggleViewModel
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel
    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel
    lateinit var adapter: PaymentMethodAdapter
    lateinit var recyclerView: EmptyViewRecyclerView

    /**
     * Held as fields so the same observer instances are registered with the LiveData each time.
     */
    private val stateObserver = Observer<CardListViewModel.ViewState> { onPaymentStateChanged(it) }
    private val cardListObserver = Observer<Boolean> { onSharedCardListChanged(it) }

    /**
     * A true flag reloads everything and is then reset to false, which fires this observer again
     * as a no-op. Null and false are ignored, so one request triggers exactly one reload.
     */
    private fun onSharedCardListChanged(sharedCardList: Boolean?) {
        if (sharedCardList == true) {
            refreshData()
            cardListSharedViewModel.flag.value = false
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_payment_list, container, false)
    }

    /**
     * Maps raw option strings to display labels by comparing them with lowercased enum names. For
     * example ["credit_card", "paypal", "googlepay", "paypal"] gives the card and PayPal labels
     * once each, with Google Pay dropped. A missing key gives an empty list.
     */
    private fun getOfferedPaymentLabels(): List<String> {
        val options = args.getStringArrayList("OFFER_PAYMENT_OPTIONS")
        return options?.mapNotNull { option ->
            when (option) {
                PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.lowercase() -> getStringOrEmpty(
                    R.string.credit_card
                )
                PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase() -> getStringOrEmpty(R.string.paypal)
                else -> null
            }
        }?.distinct() ?: emptyList()
    }

    // True when one request failed while none of the other two is still loading.
    private fun hasSingleError(
        availableCardsStatus: Status?,
        availableWalletsStatus: Status?,
        userStatus: Status?
    ): Boolean {
        // Also true when more than one request failed, as long as none is loading. For example,
        // cards ERROR, wallets SUCCESS and user null give true, while cards ERROR with wallets
        // LOADING give false, so the screen stays in loading.
        return when {
            availableCardsStatus == Status.ERROR &&
                availableWalletsStatus != Status.LOADING &&
                userStatus != Status.LOADING -> true

            availableWalletsStatus == Status.ERROR &&
                availableCardsStatus != Status.LOADING &&
                userStatus != Status.LOADING -> true

            userStatus == Status.ERROR &&
                availableWalletsStatus != Status.LOADING &&
                availableCardsStatus != Status.LOADING -> true

            else -> false
        }
    }

    /**
     * Matches on the same resource labels that getOfferedPaymentLabels produces, and a label that
     * matches neither does nothing.
     */
    private fun navigateToPaymentOption(option: String) {
        when (option) {
            getStringOrEmpty(R.string.credit_card) -> navigationHandler.pushAddCard(
                router,
                fromCardList = true
            )
            getStringOrEmpty(R.string.paypal) -> navigationHandler.pushAddPaypal(router)
        }
    }

    private fun showContentIfLoaded(
        cards: List<Card>?,
        wallets: List<Wallet>?,
        paypalId: Long?,
        gPayAvailable: Boolean
    ): Boolean {
        // Content is shown when either list is non-empty. Null or empty lists on both sides make
        // the caller fall back to the error state.
        return if (!cards.isNullOrEmpty() || !wallets.isNullOrEmpty()) {
            bindContent(cards, wallets, paypalId, gPayAvailable)
            true
        } else {
            false
        }
    }

    /**
     * Puts the status view into its error state with the payments title and card icon, after the
     * base class's server-error handling.
     */
    private fun showErrorState() {
        showServerError()
        view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.ERROR)
        view?.findViewById<StatusViews>(R.id.statusViews)?.setErrorContent(
            resources?.getString(R.string.payments),
            ContextCompat.getDrawable(activity as Context, R.drawable.cards)
        )
    }

    /**
     * Reads only the latest cached state and checks cards and wallets, not the user request. A
     * null state counts as no error.
     */
    private fun hasErrors(): Boolean {
        val state = viewModel.state.value
        return state?.availableCards?.status == Status.ERROR ||
            state?.availableWallets?.status == Status.ERROR
    }

    /**
     * Null lists become empty mutable lists. In edit-wallet mode the adapter's wallets are left
     * untouched, so existing wallets are not re-offered while a method is being chosen for a
     * wallet.
     */
    private fun bindContent(
        cards: List<Card>?,
        wallets: List<Wallet>?,
        paypalId: Long?,
        gPayAvailable: Boolean
    ) {
        recyclerView.visibility = View.VISIBLE
        if (!args.getBoolean("FROM_EDIT_WALLET")) {
            adapter.wallets = wallets.orEmpty().toMutableList()
        }
        adapter.cards = cards.orEmpty().toMutableList()
        adapter.paypalId = paypalId
        adapter.googlePayEnabled = gPayAvailable
    }

    /**
     * The adapter must exist before setupRecycler attaches it to the recycler.
     */
    private fun setupViews(view: View) {
        initAdapter()
        setupRecycler(view)
    }

    /**
     * Casts item.data according to the row type, so each type must carry the matching payload:
     * Card, Wallet or a Long PayPal id. Edit-wallet mode is checked before onboarding mode, so it
     * wins when both flags are set.
     */
    private fun handlePaymentClick(item: PaymentMethodsAdapter.DisplayItem) {
        when (item.type) {
            PaymentMethodsAdapter.DisplayItem.DisplayItemType.CARD -> {
                if (args.getBoolean("FROM_EDIT_WALLET")) {
                    sharedEditWalletViewModel.apply {
                        paymentItem = CardPaymentMethod(item.data as Card)
                        confirmed = true
                    }
                    registerRouterListener()
                } else if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
                    // Onboarding mode writes both the generic selected method and the concrete
                    // card into the activity-scoped view model.
                    paymentSharedViewModel.apply {
                        setSelectedMethod(CardPaymentMethod(item.data as Card))
                        setSelectedCard(item.data as Card)
                    }
                    registerRouterListener()
                } else {
                    navigationHandler.pushEditCard(router, (item.data as Card).id)
                }
            }
            PaymentMethodsAdapter.DisplayItem.DisplayItemType.WALLET -> {
                val wallet = item.data as Wallet
                navigationHandler.pushEditWallet(router, wallet.id)
            }
            PaymentMethodsAdapter.DisplayItem.DisplayItemType.PAYPAL -> {
                if (args.getBoolean("FROM_EDIT_WALLET")) {
                    val payPalId = item.data as Long
                    sharedEditWalletViewModel.apply {
                        paymentItem = PayPalPaymentMethod(payPalId)
                        confirmed = true
                    }
                    registerRouterListener()
                } else {
                    navigationHandler.pushAccountScreen(router)
                }
            }
            // Google Pay rows react only in edit-wallet mode, and a tap on them in any other mode
            // does nothing.
            PaymentMethodsAdapter.DisplayItem.DisplayItemType.GOOGLEPAY -> {
                if (args.getBoolean("FROM_EDIT_WALLET")) {
                    val gPayId = "1"
                    sharedEditWalletViewModel.apply {
                        paymentItem = GooglePayPaymentMethod(gPayId)
                        confirmed = true
                    }
                    registerRouterListener()
                }
            }
            else -> {
            }
        }
    }

    /**
     * The StatusViews widget becomes the recycler's empty view and routes its refresh action back
     * to this controller.
     */
    private fun setupRecycler(view: View) {
        recyclerView = view.findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        recyclerView.setEmptyView(view.findViewById(R.id.statusViews))
        view.findViewById<StatusViews>(R.id.statusViews).refreshHandler = this
    }

    private fun setupToolbarMenu(toolbar: androidx.appcompat.widget.Toolbar) {
        toolbar.inflateMenu(R.menu.menu_add_payment_method)
        val addNewPaymentMenuItem = toolbar.menu.findItem(R.id.action_add_payment_method)
        // The icon is tinted only when the menu item has one.
        addNewPaymentMenuItem.icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
        toolbar.setOnMenuItemClickListener {
            onToolbarMenuItemSelected(it)
        }
    }

    /**
     * Offers a chooser only when more than one label is offered. With none offered, for example
     * when the options key is absent, it falls back to the credit-card screen. Other item ids go
     * to the default handler.
     */
    private fun onToolbarMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add_payment_method) {
            val items = getOfferedPaymentLabels()
            if (items.size > 1) {
                actionSheet(activity as Context) {
                    this.items = items
                    itemClickListener = { _, index -> navigateToPaymentOption(this.items[index]) }
                    build().show()
                }
            } else {
                navigateToPaymentOption(items.firstOrNull() ?: getStringOrEmpty(R.string.credit_card))
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reuses cached state when cards, wallets, user and the Google Pay flag are all present, so
     * returning to the screen rebinds without a network request. Any error or missing piece
     * triggers a full reload.
     */
    private fun refreshContent() {
        if (hasErrors()) {
            refreshData()
        } else {
            val cards = viewModel.state.value?.availableCards?.data
            val wallets = viewModel.state.value?.availableWallets?.data
            val user = viewModel.state.value?.user?.data
            val gPayAvailable = viewModel.state.value?.hasGPay
            if (cards != null && wallets != null && user != null && gPayAvailable != null) {
                bindContent(cards, wallets, user.paypalId, gPayAvailable)
            } else {
                refreshData()
            }
        }
    }

    /**
     * Chooses among three outcomes: the error path, the all-succeeded path, or loading for every
     * other combination.
     */
    private fun onPaymentStateChanged(viewState: CardListViewModel.ViewState) {
        val availableCardsStatus = viewState.availableCards?.status
        val availableWalletsStatus = viewState.availableWallets?.status
        val userStatus = viewState.user?.status
        if (hasSingleError(availableCardsStatus, availableWalletsStatus, userStatus)) {
            val cards = viewState.availableCards?.data
            val wallets = viewState.availableWallets?.data
            val paypalId = viewState.user?.data?.paypalId
            val gPayAvailable = viewState.hasGPay
            if (!showContentIfLoaded(cards, wallets, paypalId, gPayAvailable)) {
                showErrorState()
            }
        } else if (viewState.availableCards?.status == Status.SUCCESS &&
            viewState.availableWallets?.status == Status.SUCCESS &&
            viewState.user?.status == Status.SUCCESS
        ) {
            // In this branch all three resources passed the non-null status checks, so their data
            // is read without safe calls.
            bindContent(
                viewState.availableCards.data,
                viewState.availableWallets.data,
                viewState.user.data?.paypalId,
                viewState.hasGPay
            )
            view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)

            // All three succeeded but there are no cards, no wallets and no PayPal id, so the
            // empty state replaces SUCCESS_LOAD. Google Pay availability alone does not prevent
            // the empty state.
            if (adapter.cards.isEmpty() && adapter.wallets.isEmpty() && adapter.paypalId == null) {
                view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.EMPTY)
            }
        } else {
            view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.LOADING)
        }
    }

    /**
     * Open so subclasses can supply another adapter. The click subscription is added to
     * disposables so it is released with them.
     */
    open fun initAdapter() {
        adapter = PaymentMethodAdapter(activity as Context)
        disposables.addDisposable(adapter.items.subscribe { handlePaymentClick(it) })
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Must run before refreshContent, because bindContent writes to the lateinit adapter and
        // recyclerView.
        setupViews(view)
        refreshContent()
        val collapsingToolbar =
            view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbar?.title = activity?.getString(R.string.payment)

        sharedEditWalletViewModel =
            activity?.run {
                ViewModelProvider(
                    this as FragmentActivity
                ).get(SharedEditWalletViewModel::class.java)
            }
                ?: throw Exception("Invalid Activity")
        val isFromEditWallet = args.getBoolean("FROM_EDIT_WALLET")
        // When returning with a payment item already stored in edit-wallet or onboarding mode, the
        // selection is marked confirmed again.
        if (isFromEditWallet || args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            if (sharedEditWalletViewModel.paymentItem != null) {
                sharedEditWalletViewModel.confirmed = true
            }
        }

        view.findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar_layout)
            ?.let {
                // The app bar expands only if the adapter already has rows at bind time, which
                // can only come from refreshContent finding cached state; its toolbar (back and
                // "+") shows either way, so an empty list can still add a payment method.
                it.setExpandable(adapter.itemCount > 0)
            }

        val toolbar =
            view.findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar_layout)
                .findViewById<androidx.appcompat.widget.Toolbar>(
                    R.id.toolbar
                )
        // Passes the toolbar from the app bar to the base class's bindToolbar with true.
        bindToolbar(toolbar, true)
    }

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        // Observers use this controller as the lifecycle owner, so state updates stop with its
        // lifecycle.
        viewModel.state.observe(this, stateObserver)
        cardListSharedViewModel = activity?.run {
                ViewModelProvider(
                    this as FragmentActivity
                ).get(ToggleViewModel::class.java)
            } ?: throw Exception("Invalid Activity")
        // Unlike the toggle model, this activity-scoped model is built with the injected factory.
        paymentSharedViewModel =
            activity?.run {
                ViewModelProvider(
                    this as FragmentActivity,
                    viewModelFactory
                )
                    .get(SelectedPaymentSharedViewModel::class.java)
            } ?: throw Exception("Invalid Activity")
        cardListSharedViewModel.flag.observe(this, cardListObserver)

        // Google Pay is offered only when the option list contains its lowercased enum name. A
        // missing list gives false.
        viewModel.setGPayAvailable(args.getStringArrayList("OFFER_PAYMENT_OPTIONS")?.any {
            it == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase()
        } ?: false)
    }

    override fun clearToolbarMenu(toolbar: androidx.appcompat.widget.Toolbar) {
        super.clearToolbarMenu(toolbar)
        // Outside edit-wallet and onboarding modes, the add-payment menu appears only when the
        // view model's callback reports it as enabled. In those two modes it is always added.
        if (!args.getBoolean("FROM_EDIT_WALLET") &&
            !args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")
        ) {
            viewModel.isAddNewPaymentButtonDisabled { disable ->
                if (!disable) {
                    setupToolbarMenu(toolbar)
                }
            }
        } else {
            setupToolbarMenu(toolbar)
        }
    }

    /**
     * Starts three independent loads. Their emissions pass through onPaymentStateChanged, which
     * shows loading until every status has settled or a non-loading error set appears.
     */
    fun refreshData() {
        viewModel.loadUser()
        viewModel.loadCards()
        viewModel.loadWallets()
    }

    /**
     * Called from the StatusViews retry action.
     */
    override fun onRefresh() = refreshData()

    companion object {
        // The options list is copied into an ArrayList because Bundle stores only that type. A
        // null list leaves the key absent, which means no offered labels and no Google Pay.
        fun newInstance(
            setupProfileOnboard: Boolean = false,
            fromEditWallet: Boolean = false,
            paymentOptions: List<String>? = null
        ) =
            PaymentListController(
                Bundle().apply {
                    putBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING", setupProfileOnboard)
                    putBoolean("FROM_EDIT_WALLET", fromEditWallet)
                    paymentOptions?.let {
                        putStringArrayList("OFFER_PAYMENT_OPTIONS", ArrayList(it))
                    }
                }
            )
    }
}
