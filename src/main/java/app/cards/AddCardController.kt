/*
 * Drives a screen that adds a new payment card or edits an existing one, with the mode chosen by
 * the "ID" argument. newInstance packs the launch flags into a Bundle, and onAttach reads them to
 * set the title, load an existing card through CardViewModel, and wire the save button and
 * keyboard actions to saveCard. saveCard validates every field, parses the expiry, and calls
 * addCard or updateCard, observing the returned result. The result handlers switch the button's
 * loading state, map HTTP codes to messages, and on success play the branding animation before
 * handleCardResult picks where to go. Two activity-scoped view models, created in initServices,
 * carry the outcome back to the card list and to payment selection.
 */
package app.cards

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.checkout.payment.SelectedPaymentSharedViewModel
import io.parking.core.data.reObserve
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import app.payments.ToggleViewModel
import app.payments.cardIcon
import app.payments.formatExpiry
import app.payments.isInvalidExpiry
import login.AuthNavigator
import app.ui.PaymentScreenController
import navigation.ScreenNavigator
import tracking.ScreenTracker
import extensions.gone
import extensions.hideKeyboard
import extensions.playSensoryBranding
import extensions.sanitize
import extensions.show
import com.parkgenius.ParkGenius.R
import kotlinx.android.synthetic.main.view_add_card.view.*
import javax.inject.Inject

/**
 * Launch options live only in args and are reread from the Bundle by each method that needs them,
 * except quoteId, which onAttach caches.
 */
class AddCardController(args: Bundle) : PaymentScreenController(args) {

    /**
     * Holds isEditable, isBusy, card, selectedCard and loading; it is injected, so it must be set
     * before onAttach runs.
     */
    @Inject
    lateinit var viewModel: CardViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var onBoardingNavigationEventHandler: AuthNavigator
    @Inject
    lateinit var mainNavigationEventHandler: ScreenNavigator
    /**
     * Activity-scoped; setting its flag to true tells the card list to reload. It is lateinit and
     * assigned in initServices, so the delete and save handlers depend on that call having run.
     */
    private lateinit var cardListSharedViewModel: ToggleViewModel
    /**
     * Activity-scoped and built with the injected factory; after a save it receives the chosen
     * card and a loading flag.
     */
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    /**
     * Null when no quote was passed; onAttach treats a QUOTE_ID of 0 as absent.
     */
    private var quoteId: Long? = null

    override fun getScreenName(): String = "account_card"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_add_card, container, false)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        bindToolbar(view.toolbar)

        // getLong returns 0 for an absent key, and newInstance writes ID only when an id is given.
        val id = args.getLong("ID")

        // During onboarding an extra banner naming the app explains why a card is needed.
        if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            view.paymentInfoRequiredText.text =
                resources?.getString(R.string.payment_info_required, getStringOrEmpty(R.string.app_name))
            view.paymentInfoRequiredText.show()
        }

        // A missing ID also reads as 0, which means add mode. isEditable false makes saveCard
        // call addCard rather than updateCard.
        if (id == 0L) {
            viewModel.isEditable = false
            view.cardName.gone()
            view.titleText.text = activity?.getString(R.string.add_payment)
        } else {
            view.titleText.text = activity?.getString(R.string.edit_payment)
            // Edit mode: the card observer is attached and then setCardId starts the load, whose
            // states handleCardLoad turns into spinner and field updates.
            viewModel.card.observe(this) { handleCardLoad(view, it) }
            viewModel.setCardId(id)
        }

        view.saveButton.button?.setOnClickListener { onSaveClick(it) }

        // For example, no QUOTE_ID gives 0 and so null, which later sends navigateAfterSave to
        // setLoading(true) instead of the quote.
        quoteId = if (args.getLong("QUOTE_ID") != 0L) args.getLong("QUOTE_ID") else null

        // Both the IME NEXT action and a released Enter key on the nickname field submit the form.
        view.nicknameEditText.setOnEditorActionListener { v, actionId, event -> onEditorActionDone(v, actionId, event) }
        view.nicknameEditText.setOnKeyListener { v, keyCode, event -> onEnterKey(v, keyCode, event) }

        // The view model's loading flag drives the save button's spinner through loadingObserver.
        viewModel.loading.reObserve(this, loadingObserver)
    }

    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
    }

    override fun initServices() {
        super.initServices()

        ScreenTracker.track(this)
        // Throws if no activity is attached; because both view models are scoped to the activity,
        // other screens in it share the same instances.
        cardListSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(ToggleViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        paymentSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun clearToolbarMenu(toolbar: Toolbar) {
        super.clearToolbarMenu(toolbar)

        val id = args.getLong("ID")

        // The delete menu appears only in edit mode and never during onboarding.
        if (id != 0L && !args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            toolbar.inflateMenu(R.menu.menu_edit_card)

            toolbar.setOnMenuItemClickListener { onToolbarMenuItem(id, it) }
        }
    }

    /**
     * Returns true for delete so the click is consumed; any other item falls through to the base
     * handler.
     */
    private fun onToolbarMenuItem(id: Long, item: MenuItem) = when (item.itemId) {
        R.id.action_delete_card -> {
            deleteCard(id)

            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun deleteCard(id: Long) {
        analytics.logEvent("account_edit_card_delete")
        viewModel.deleteCard(id).observe(this) { handleDeleteResult(it) }
    }

    private fun handleDeleteResult(resource: Resource<Card>?) {
        // The list that opened the card reloads without it.
        if (resource?.status == Status.SUCCESS) cardListSharedViewModel.flag.value = true
        when (resource?.status) {
            // Success only calls registerRouterListener here; the button stays in its loading
            // state.
            Status.SUCCESS -> registerRouterListener()

            // Any delete error, whatever its code, resets the button and shows the generic server
            // error.
            Status.ERROR -> apply {
                view?.saveButton?.setLoading(false)

                showServerError()
            }

            Status.LOADING -> apply {
                view?.saveButton?.setLoading(true)
                activity?.apply {
                    view?.nicknameEditText?.hideKeyboard()
                }
            }

            else -> Unit
        }
    }

    private fun onSaveClick(view: View) = saveCard()

    private fun onEditorActionDone(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            saveCard()

            return true
        }

        return false
    }

    private fun onEnterKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            saveCard()

            return true
        }

        return false
    }

    private fun bindCard(card: Card, view: View) {
        // The number cannot be changed when editing: its input is hidden and only the tail is
        // shown, so tail "4242" reads "*4242". An expired card is filled in normally but flagged
        // on the expiry field.
        view.cardName.setCompoundDrawablesWithIntrinsicBounds(card.cardIcon(activity as Context), null, null, null)
        view.cardName.text = "*${card.tail}"
        view.cardInputLayout.visibility = View.GONE
        view.nicknameEditText.setText(card.name)
        view.zipInput.setText(card.postalCode)
        view.expiryInput.setText(card.formatExpiry())
        if (card.isExpired()) {
            view.expiryContainer.error = activity?.getString(R.string.expired_card)
        }
    }

    /**
     * A 404 means the card no longer exists. Other errors still show the card if the resource
     * carries data; with no data they fall back to the server error.
     */
    private fun handleCardLoad(view: View, resource: Resource<Card>?) {
        when (resource?.status) {
            Status.SUCCESS -> apply {
                resource.data?.also { card ->
                    bindCard(card, view)
                }
                view.loadingCircle.gone()
                view.scrollView.visibility = View.VISIBLE
            }

            Status.ERROR -> {
                if (resource.error?.code == 404) {
                    showErrorMessage(R.string.error_card_deleted)
                    registerRouterListener()
                } else {
                    resource.data?.also { card ->
                        bindCard(card, view)
                        view.loadingCircle.gone()
                        view.scrollView.visibility = View.VISIBLE
                    } ?: run {
                        showServerError()
                        registerRouterListener()
                    }
                }
            }

            Status.LOADING -> apply {
                // INVISIBLE keeps the form's space in the layout while the spinner shows.
                view.scrollView.visibility = View.INVISIBLE
                view.loadingCircle.show()
            }

            else -> Unit
        }
    }

    /**
     * Run at the start of validateInputs so errors from an earlier attempt do not linger on fields
     * that are now valid.
     */
    private fun clearFieldErrors() {
        view?.cardInputLayout?.error = null
        view?.zipInputLayout?.error = null
        view?.expiryContainer?.error = null
        view?.cvvInputLayout?.error = null
    }

    private fun navigateAfterSave(resource: Resource<Card>) {
        // The card is stored before any branch below, so every route sees it as selected.
        // FROM_CARD_LIST is checked before the onboarding flag and wins when both are set.
        resource.data?.let {
            paymentSharedViewModel.setSelectedCard(it)
        }
        if (args.getBoolean("FROM_CARD_LIST")) {
            paymentSharedViewModel.setLoading(true)
        } else if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            onBoardingNavigationEventHandler.openWalletOnboarding(router, this, true)
        } else {
            // Continue to the quote when one was passed in
            quoteId?.also { mainNavigationEventHandler.pushWalletPayment(router, it, this, true, true) } ?: run {
                paymentSharedViewModel.setLoading(true)
            }
        }
    }

    /**
     * Errors map by code: 503 falls in 500..599 and shows the server error, 409 means a duplicate,
     * and 404 or 400 an invalid card. Any other or null code only stops the spinner.
     */
    private fun handleSaveResult(resource: Resource<Card>?) {
        when (resource?.status) {
            Status.SUCCESS -> apply {
                view?.brandingLayout?.also { v ->
                    v.playSensoryBranding(activity, resource.data) {
                        handleCardResult(resource)
                    }
                }
            }

            Status.LOADING -> apply {
                view?.saveButton?.setLoading(true)
                activity?.apply {
                    view?.nicknameEditText?.hideKeyboard()
                }
            }

            Status.ERROR -> apply {
                view?.saveButton?.setLoading(false)
                val errorStatus = resource.error?.code
                if (errorStatus in 500..599) {
                    showServerError()
                } else if (errorStatus == 409) {
                    showErrorMessage(R.string.card_already_added_error)
                } else if (errorStatus == 404 || errorStatus == 400) {
                    showErrorMessage(R.string.invalid_card)
                }
            }

            else -> Unit
        }
    }

    /**
     * A null value counts as false, so the spinner stops.
     */
    private fun handleLoading(controller: AddCardController, it: Boolean?) {
        controller.view?.saveButton?.setLoading(it ?: false)
    }

    private fun handleCardResult(it: Resource<Card>) {
        // While the view model is busy, the saved card is handed to viewModel.selectedCard instead
        // of navigating.
        if (viewModel.isBusy) {
            viewModel.selectedCard.value = it.data
        } else if (args.getBoolean("FROM_PURCHASE_WALLET") || args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            navigateAfterSave(it)
        } else {
            cardListSharedViewModel.flag.value = true
        }
        registerRouterListener()
    }

    /**
     * Same status handling as handleSaveResult; saveCard uses this one for addCard and
     * handleSaveResult for updateCard.
     */
    private fun handleEditResult(resource: Resource<Card>?) {
        when (resource?.status) {
            Status.SUCCESS -> apply {
                view?.brandingLayout?.also { v ->
                    v.playSensoryBranding(activity, resource.data) {
                        handleCardResult(resource)
                    }
                }
            }

            Status.LOADING -> apply {
                view?.saveButton?.setLoading(true)
                activity?.apply {
                    view?.nicknameEditText?.hideKeyboard()
                }
            }

            Status.ERROR -> apply {
                view?.saveButton?.setLoading(false)
                val errorStatus = resource.error?.code
                if (errorStatus in 500..599) {
                    showServerError()
                } else if (errorStatus == 409) {
                    showErrorMessage(R.string.card_already_added_error)
                } else if (errorStatus == 404 || errorStatus == 400) {
                    showErrorMessage(R.string.invalid_card)
                }
            }

            else -> Unit
        }
    }

    fun saveCard() {
        if (validateInputs() == true) {
            analytics.logEvent("account_add_card_save")

            // The expiry is split on "/", so "08/27" yields month 8 and year 27. Text that does
            // not split into exactly two parts makes the method do nothing.
            val expDate = view?.expiryInput?.text.toString().split("/")
            if (expDate.size == 2) {
                val cardNumber = view?.cardNumberInput?.text.toString()
                val expMonth = expDate[0].toInt()
                val expYear = expDate[1].toInt()
                // validateInputs has already required 3 or 4 digits; they are sent as typed, so
                // "012" keeps its leading zero.
                val cvv = view?.cvvInput?.text.toString()
                val zip = view?.zipInput?.text.toString()
                // The label is null when the view is gone and is otherwise passed through
                // sanitize.
                val label = view?.nicknameEditText?.text?.sanitize()

                // isEditable picks updateCard, which sends no card number, over addCard.
                if (viewModel.isEditable) {
                    viewModel.updateCard(expMonth, expYear, cvv, label, zip).observe(this) { handleSaveResult(it) }
                } else {
                    viewModel.addCard(cardNumber, expMonth, expYear, cvv, label, zip).observe(this) { handleEditResult(it) }
                }
            }
        }
    }

    /**
     * Each check runs even after an earlier one fails, so all bad fields show their errors at
     * once. The result is true only when no check failed. The card number is checked only in add
     * mode, against a minimum of 10 characters.
     */
    fun validateInputs(): Boolean {
        clearFieldErrors()
        var invalidInput = false
        val cardNumber = view?.cardNumberInput?.text.toString()
        if (!viewModel.isEditable && cardNumber.length < 10) {
            invalidInput = true

            view?.cardInputLayout?.error = activity?.getString(R.string.error_invalid_card_number)
        }
        val expiry = view?.expiryInput?.text.toString()
        if (expiry == "") {
            invalidInput = true
            view?.expiryContainer?.error = activity?.getString(R.string.error_expiration_required)
        } else {
            if (isInvalidExpiry(expiry)) {
                invalidInput = true

                view?.expiryContainer?.error = activity?.getString(R.string.error_invalid_date)
            }
        }

        val zip = view?.zipInput?.text.toString()
        // The zip must be non-empty, at most 7 characters with spaces and 6 without, and only
        // letters, digits and spaces. "K1A 0B1" passes (7 and 6), while "1234567" fails the
        // 6-character limit.
        if (zip == "" || zip.length > 7 || zip.replace(" ", "").length > 6 || !zip.matches(Regex("^[a-zA-Z0-9 ]*$"))) {
            invalidInput = true

            view?.zipInputLayout?.error = activity?.getString(R.string.error_invalid_zip)
        }
        // A null or empty CVV fails the first test; "12a" fails the digits test and "12345" fails
        // the 3..4 length test.
        if ((view?.cvvInput?.text?.isNotEmpty() != true) ||
            (view?.cvvInput?.text?.let { TextUtils.isDigitsOnly(it) } == false) ||
            (view?.cvvInput?.text?.length !in 3..4)
        ) {
            invalidInput = true

            view?.cvvInputLayout?.error = activity?.getString(R.string.error_invalid_cvv)
        }
        return !invalidInput
    }

    /**
     * Built once with the controller, so each onAttach hands the same observer instance to
     * reObserve.
     */
    private val loadingObserver = Observer<Boolean> {
        handleLoading(this, it)
    }

    companion object {
        /**
         * ID and QUOTE_ID are written only when non-null, so onAttach reads an absent one as 0,
         * and an explicit id of 0 also gives add mode. The three flags are always written.
         */
        fun newInstance(quoteId: Long? = null, fromPurchaseWallet: Boolean = false, fromCardList: Boolean = false, id: Long? = null, setupProfileDuringOnboarding: Boolean = false): AddCardController {
            val args = Bundle()
            args.putBoolean("FROM_PURCHASE_WALLET", fromPurchaseWallet)
            args.putBoolean("FROM_CARD_LIST", fromCardList)
            quoteId?.also {
                args.putLong("QUOTE_ID", it)
            }
            id?.also {
                args.putLong("ID", it)
            }
            args.putBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING", setupProfileDuringOnboarding)
            return AddCardController(args)
        }
    }
}
