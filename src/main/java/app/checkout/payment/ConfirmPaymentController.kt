package app.checkout.payment

import errors.AppErrors.PaymentError
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bluelinelabs.conductor.Router
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.textfield.TextInputLayout
import com.parkgenius.ParkGenius.R
import com.visa.SensoryBrandingView
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedCards
import io.parking.core.data.quote.getAcceptedPaymentMethods
import io.parking.core.data.quote.getAcceptedPaymentTypes
import io.parking.core.data.quote.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.quote.getOfferAcceptedCards
import io.parking.core.data.quote.getOfferOptions
import io.parking.core.data.quote.getValidWallets
import io.parking.core.data.quote.getWalletFlags
import io.parking.core.data.quote.isFullyValidated
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.ui.widgets.time.TimeView
import java.util.Locale
import javax.inject.Inject
import org.json.JSONException
import org.json.JSONObject
import org.threeten.bp.OffsetDateTime
import app.analytics.SessionAnalytics
import app.config.AppConfig
import app.payments.options.PaymentMethod
import permissions.PermissionUtils
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.dialog.CurrencyFormatter
import app.ui.dialog.actionSheet
import extensions.addDisposable
import extensions.playSensoryBranding
import extensions.throttledClicks
import logging.Logger
import navigation.ScreenNavigator
import overlay.ConfigItem
import overlay.LoadingOverlay
import payment.CardPaymentMethod
import payment.GooglePayPaymentMethod
import payment.WalletPaymentMethod
import payment.WalletPurchasePaymentMethod
import tracking.ScreenTracker
import util.LanguagePreferenceReader

class ConfirmPaymentController(args: Bundle) : PaymentScreenController(args) {

    /**
     * Returned by getScreenName; initServices replaces it with the extension screen name when a
     * non-zero session id was passed.
     */
    private var screenName: String = "create_session_confirm_pay"

    override fun getScreenName() = screenName

    /**
     * Session being extended. initServices reads it with Bundle.getLong, which yields 0 when the
     * key is absent, so in practice 0 rather than null marks a new session.
     */
    private var sessionId: Long? = null

    /**
     * Card id handed in by the caller; onViewCreated loads it and onSelectedCardLoaded selects it
     * only while no wallet option is chosen.
     */
    private var addedCardId: Long? = null
    /**
     * True only when sessionId is non-null and non-zero. It switches analytics event names, the
     * reload dialog button text, the selector caret, auto-selection in onQuoteUpdated and the
     * submit path in confirmPayment.
     */
    private var extendingSession: Boolean = false

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Resolved in initServices from the hosting activity, so every screen asking the same
     * activity's ViewModelProvider for this class shares one selection, loading flag and error id.
     */
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    /**
     * Receives the outcome of this screen: finishWithSuccess on completion, userId or sessionId
     * for follow-up prompts, and expireQuote plus the current quote when the quote expires.
     */
    @Inject
    lateinit var confirmPaymentSharedViewModel: QuoteViewModel

    @Inject
    lateinit var viewModel: SessionStartViewModel

    @Inject
    lateinit var operatorPreferences: AppConfig

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    @Inject
    lateinit var mainNavigationEventHandler: ScreenNavigator

    /**
     * Set from the loaded user's paypalId. Together with any saved card, it lets a wallet-only
     * quote go straight to the wallet payment screen instead of the setup sheet.
     */
    private var hasPaypalLinked: Boolean = false

    /**
     * Set by the cancel button so that a validation request still in flight can finish without
     * applying its quote. The next LOADING state of a new request clears it again.
     */
    private var validationCancelled: Boolean = false

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set in initServices so the first quote after creation always runs routeByQuote;
     * onQuoteUpdated clears it, after which auto-selection runs only while nothing is selected.
     */
    private var quoteAutoSelectPending = false

    private fun onValidationCodeClick(view: View) {
        showValidationDialog()
    }

    /**
     * The entry layout is inflated against the controller's root view only for layout parameters
     * (attach is false). The dialog is shown before its buttons are wired.
     */
    private fun showValidationDialog() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            val promoCodeEntry =
                it.layoutInflater.inflate(R.layout.view_validation_code_entry, view as ViewGroup, false)
            val validationCodeDialog = builder.setView(promoCodeEntry).create()
            validationCodeDialog.show()

            val analyticsEvent = "create_session_validation"

            analytics.logEvent(analyticsEvent)
            setupValidationDialog(promoCodeEntry, validationCodeDialog, it)
        }
    }

    private fun setupValidationDialog(promoCodeEntry: View, validationCodeDialog: AlertDialog, activity: Activity) {
        val validationCodeEditText = promoCodeEntry.findViewById<EditText>(R.id.validationCodeEditText)
        val textInputLayout = promoCodeEntry.findViewById<TextInputLayout>(R.id.validationTextInputLayout)
        val confirmButton = promoCodeEntry.findViewById<Button>(R.id.buttonConfirm)
        val cancelButton = promoCodeEntry.findViewById<Button>(R.id.buttonCancel)
        val clearTextButton = promoCodeEntry.findViewById<ImageView>(R.id.clearButton)
        val progressBar = promoCodeEntry.findViewById<ProgressBar>(R.id.progressBar)

        bindValidationDialog(validationCodeEditText,
            textInputLayout,
            clearTextButton,
            confirmButton,
            activity,
            validationCodeDialog,
            cancelButton,
            progressBar)
    }

    private fun bindValidationDialog(validationCodeEditText: EditText,
                                     textInputLayout: TextInputLayout,
                                     clearTextButton: ImageView,
                                     confirmButton: Button,
                                     activity: Activity,
                                     validationCodeDialog: AlertDialog,
                                     cancelButton: Button,
                                     progressBar: ProgressBar) {
        // Clears the validation error while the code is being edited
        validationCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textInputLayout.error = ""
            }
        })
        // Clearing also wipes the inline error, matching what the text watcher does on each edit.
        clearTextButton.setOnClickListener { v -> clearValidationText(validationCodeEditText, textInputLayout, v) }
        cancelButton.setOnClickListener { v -> onCancelValidation(validationCodeDialog, activity, v) }
        // Confirm clicks are throttled, so quick double taps do not send the same code twice. The
        // subscription is kept in disposables with the screen's other click streams.
        disposables.addDisposable(confirmButton.throttledClicks()
            .subscribe { unit ->
                onConfirmValidation(validationCodeDialog,
                    validationCodeEditText,
                    activity,
                    textInputLayout,
                    confirmButton,
                    progressBar,
                    unit)
            })
    }

    /**
     * The local check comes first: only codes accepted by CurrencyFormatter.isValidCode reach the
     * server. A rejected code shows the error inline and restores the confirm button and spinner
     * to their idle state.
     */
    private fun onConfirmValidation(alertDialog: AlertDialog,
                                    textEntry: EditText,
                                    activity: Activity,
                                    textLayout: TextInputLayout,
                                    confirm: Button,
                                    progressIndicator: ProgressBar,
                                    unit: Unit?) {
        // Re-enables dismissal by tapping outside; onValidationResult turns it off again while a
        // request is loading.
        alertDialog.setCanceledOnTouchOutside(true)
        val code = textEntry.text.toString()
        if (CurrencyFormatter.isValidCode(code)) {
            observeValidation(code, alertDialog, activity, textLayout, confirm, progressIndicator)
        } else {
            val errorMsg = activity.resources.getString(R.string.error_invalid_validation_code)

            showLayoutError(textLayout, errorMsg)

            progressIndicator.visibility = View.INVISIBLE
            confirm.visibility = View.VISIBLE
        }
    }

    private fun showLayoutError(textLayout: TextInputLayout, errorMsg: String) {
        textLayout.error = errorMsg
    }

    private fun clearValidationText(textEntry: EditText, textLayout: TextInputLayout, v: View) {
        textEntry.text.clear()
        textLayout.error = ""
    }

    /**
     * The flag is raised before dismissing so that a SUCCESS arriving later is ignored by
     * onValidationResult. The overlay then tells the user that no code was applied.
     */
    private fun onCancelValidation(alertDialog: AlertDialog, activity: Activity, v: View) {
        validationCancelled = true

        alertDialog.dismiss()
        val canceledMsg = activity.resources.getString(R.string.no_code_validated)

        LoadingOverlay(activity)
            .withConfigs(ConfigItem.fromMessage(canceledMsg))
            .show()
    }

    /**
     * Each confirm creates a fresh LiveData from addValidationCode and observes it with this
     * controller as lifecycle owner. Earlier requests therefore keep reporting into the same
     * dialog views.
     */
    private fun observeValidation(code: String,
                                  dialog: AlertDialog,
                                  activity: Activity,
                                  textEntry: TextInputLayout,
                                  confirm: Button,
                                  progressIndicator: ProgressBar) {

        viewModel.addValidationCode(code).observe(this, Observer<Resource<Quote>> {
            onValidationResult(dialog, progressIndicator, confirm, textEntry, activity, code, it)
        })
    }

    private fun onValidationResult(alertDialog: AlertDialog,
                                   progressIndicator: ProgressBar,
                                   confirm: Button,
                                   textEntry: TextInputLayout,
                                   activity: Activity,
                                   code: String,
                                   resource: Resource<Quote>) {

        when (resource.status) {
            // A validated code replaces the quote id, so the validated quote reaches
            // quoteObserver. promoCode is kept for observeSelectedPayment, which starts a
            // validation session when no payment item is chosen.
            Status.SUCCESS -> {
                if (!validationCancelled) {
                    resource.data?.let {
                        viewModel.setQuoteId(it.id)
                        viewModel.promoCode = code

                        alertDialog.dismiss()
                        val successMessage = activity.resources.getString(R.string.code_is_valid, code)

                        LoadingOverlay(activity)
                            .withConfigs(ConfigItem.fromMessage(successMessage))
                            .show()
                    }
                }
            }

            // While loading, the dialog cannot be dismissed by an outside tap and the spinner
            // replaces the confirm button. The cancelled flag is reset so this new request's
            // success is honoured.
            Status.LOADING -> {
                alertDialog.setCanceledOnTouchOutside(false)
                progressIndicator.visibility = View.VISIBLE
                confirm.visibility = View.INVISIBLE
                validationCancelled = false
            }

            // A server rejection restores the button and shows the same invalid-code text used for
            // the local check.
            Status.ERROR -> {
                progressIndicator.visibility = View.INVISIBLE
                confirm.visibility = View.VISIBLE
                textEntry.error = activity.resources.getString(R.string.error_invalid_validation_code)
            }

            else -> {
            }
        }
    }

    /**
     * Applies the card named by addedCardId. SUCCESS and ERROR are treated alike, so any card data
     * the resource carries is used. A chosen wallet option takes precedence and leaves the
     * selection untouched.
     */
    private fun onSelectedCardLoaded(resource: Resource<Card>) {
        when (resource.status) {
            Status.SUCCESS,
            Status.ERROR -> {
                if (paymentSharedViewModel.getWalletOption() == null) {
                    resource.data?.let {
                        paymentSharedViewModel.setSelectedMethod(CardPaymentMethod(it))
                        paymentSharedViewModel.setSelectedCard(it)
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Held as one instance so that onDestroyView can remove exactly this observer from
     * selectedMethod, because LiveData removes observers by identity.
     */
    private val paymentItemObserver: Observer<PaymentMethod?> =
        Observer { onPaymentItemChanged(args, it) }

    /**
     * Runs for every change of the shared selection, including null. It always shows the selector
     * and restores the confirm label, and only a non-null item updates the selector, fees and end
     * time.
     */
    private fun onPaymentItemChanged(args: Bundle, item: PaymentMethod?) {
        this.view?.findViewById<PaymentSelector?>(ViewIds.paymentSelector)?.visibility = View.VISIBLE
        this.view?.findViewById<LoadingButton?>(ViewIds.confirmButton)?.setButtonText(getStringOrEmpty(R.string.confirm_payment))

        // During an extension the caret is hidden, so the selector does not look like a place to
        // pick a different method.
        if (extendingSession){
            this.view?.findViewById<PaymentSelector?>(
                ViewIds.paymentSelector)?.setCaretVisibility(View.GONE)
        }
        item?.let {
            this.view?.findViewById<PaymentSelector?>(ViewIds.paymentSelector)?.paymentItem = item
            updateSelectedOption(item)

            // Without the showMultipleWalletOffers argument, the offer row disappears as soon as
            // any method is selected.
            if (!args.getBoolean("showMultipleWalletOffers")) {
                this.view?.findViewById<View?>(ViewIds.walletOffer)?.visibility = View.GONE
            }
        }
        // Continues only when the item carries a non-empty Google Pay token in one of its three
        // forms. For example, a CardPaymentMethod or a null item makes all three casts null, so
        // the method returns here and nothing is submitted.
        if (((item as? GooglePayPaymentMethod)?.gPayToken.isNullOrEmpty() &&
                (item as? WalletPurchasePaymentMethod)?.wallet?.gPayToken.isNullOrEmpty() &&
                (item as? WalletPaymentMethod)?.gPayToken.isNullOrEmpty())) {
            return
        }

        // A token-bearing selection is submitted at once, with no second tap, which completes the
        // Google Pay path started in onConfirmClick.
        this.view?.let { confirmPayment(it) }
    }

    /**
     * Looks up the quote option matching the selected method and redraws fees and time from it. A
     * missing option, view or quote is only logged, and the previously drawn fees stay on screen.
     */
    private fun updateSelectedOption(item: PaymentMethod) {
        val quote = viewModel.quote.value

        val selectedOption = viewModel.findSelectedPaymentOption(item, quote?.paymentOptions)
        val selected = selectedOption?.let {
            val view = this.view
            if (view != null && quote != null) {
                updateFeeAndTime(it, quote.timezone, quote.endTime, quote.currency, view)
                true
            } else {
                false
            }
        } ?: false

        if (!selected) {
            Logger.error("No matching quote option ${item.type} for quote: $quote")
        }
    }

    private fun updateFeeAndTime(
        quoteOption: PaymentOption,
        timezone: String?,
        endTime: OffsetDateTime?,
        currency: String?,
        view: View
    ) {
        // Fees and end time come from the matched option, not from the first option that
        // bindQuoteToView uses. A different selection can therefore change the displayed total.
        val items = quoteOption.items
        val totalPrice = quoteOption.total
        val feeView = view.findViewById<FeeView>(ViewIds.feeView)

        feeView.setFees(currency, items, totalPrice)
        view.findViewById<TimeView>(ViewIds.timeView).setTimezone(timezone)
        view.findViewById<TimeView>(ViewIds.timeView).setEndTime(endTime)
    }

    /**
     * Last card list stored by onCardsLoaded. It stays empty until cards load, which
     * refreshPaymentUi and onConfirmClick treat as having no saved card.
     */
    private var cards: List<Card> = emptyList()
    /**
     * Last wallet list from onWalletsLoaded; it becomes null when a successful resource has no
     * data.
     */
    private var wallets: List<Wallet>? = arrayListOf()


    /**
     * Reacts to the shared loading flag. Only an explicit false returns early. True or null
     * reselects the stored card as a card method and restores the selector and confirm label.
     */
    private fun onWalletSelectionChanged(view: View, changed: Boolean?) {
        if (changed == false) return

        val card = paymentSharedViewModel.selectedCard.value!!
        paymentSharedViewModel.setSelectedMethod(CardPaymentMethod(card))
        paymentSharedViewModel.setSelectedCard(paymentSharedViewModel.selectedCard.value!!)
        view.findViewById<PaymentSelector?>(ViewIds.paymentSelector)?.visibility = View.VISIBLE

        view.findViewById<LoadingButton>(ViewIds.confirmButton).setButtonText(getStringOrEmpty(R.string.confirm_payment))
    }

    /**
     * Loading is cleared before the message so the confirm button is usable again whichever screen
     * raised the error.
     */
    private val errorStringObserver: Observer<Int> = Observer { errorStringId ->
        viewModel.loadingState.postValue(false)
        showErrorMessage(errorStringId)
    }

    /**
     * Fed by afterSessionState, which onViewCreated enables or disables with the zoneSmsEnabled
     * argument.
     */
    private val afterSessionStateObserver: Observer<PromptState> =
        Observer {
            onPaymentStateChanged(args, it)
        }


    private fun onPaymentStateChanged(args: Bundle, state: PromptState?) {
        // DisplayAppReview forwards state.userId to userId; DisplaySmsPreferences forwards its
        // session id; any other state, including null, finishes with plain success.
        if (state is DisplayAppReview) {
            with(confirmPaymentSharedViewModel) {
                userId = state.userId
                finishWithSuccess(true)
            }
        } else if (state is DisplaySmsPreferences) {
            with(confirmPaymentSharedViewModel) {
                sessionId = state.sessionId
                finishWithSuccess(showSms = true)
            }
        } else {
            confirmPaymentSharedViewModel.finishWithSuccess()
        }

        // Leaving happens after the outcome is written. Screens opened from the active sessions
        // list close the whole activity; otherwise navigateBack pops this controller.
        if (args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
        } else {
            navigateBack()
        }
    }

    /**
     * Inside the create-session screen only the checkout closes, so that screen stays to act on
     * the result; opened on its own, the activity closes.
     */
    override fun navigateBack() {
        if (parentController != null) router.setPopRootControllerMode(Router.PopRootControllerMode.POP_ROOT_CONTROLLER_AND_VIEW).popController(this)
        else super.navigateBack()
    }

    /**
     * Both strings are needed to build the alert. If resources cannot be read because the
     * controller is detached, nothing is shown.
     */
    private fun showQuoteExpired() {
        val title = resources?.getString(R.string.quote_expired)
        val message = resources?.getString(R.string.error_payment_quote_expired)

        if (title != null && message != null) {
            // Quick park just leaves. The normal flow first marks the quote expired and copies the
            // current quote into the shared model so the previous screen can act on it.
            if (args.getBoolean("isQuickPark")) {
                showAlert(title, message) {
                    navigateBack()
                }
            } else {
                showAlert(title, message) {
                    confirmPaymentSharedViewModel.expireQuote()
                    confirmPaymentSharedViewModel.quote = viewModel.quote.value
                    navigateBack()
                }
            }
        }
    }

    /**
     * Requires the host activity to be an AppCompatActivity. The action runs only on the positive
     * button; dismissing the alert another way skips it.
     */
    private fun showAlert(title: String, message: String, action: () -> Unit) {
        AlertDialog.Builder(activity as AppCompatActivity).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(R.string.ok) { _, _ -> action() }
        }.create().show()
    }

    private val sessionStateObserver: Observer<Resource<Session>> =
        Observer { onSessionStatusChanged(it) }

    /**
     * Quote changes redraw the screen and may trigger default payment selection; see
     * onQuoteUpdated.
     */
    private val quoteObserver: Observer<Quote> = Observer { onQuoteUpdated(it) }

    /**
     * Observes extension results started by extendSession; a new observation is added for each
     * extension request.
     */
    private val checkSessionObserver: Observer<Resource<Session>?> =
        Observer { onExtendSessionResult(args, it) }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_confirm_payment, container, false)
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // A missing flag reads as false, so the toolbar shows its close button only when the
        // caller asked for it.
        val isFromActiveSessions = args.getBoolean("KEY_FROM_ACTIVE_SESSIONS", false)
        bindToolbar(view.findViewById<Toolbar>(ViewIds.toolbar), true, showCloseButton = isFromActiveSessions)
        reObserve(viewModel.quote, this, quoteObserver)
        viewModel.loadUser(true).observe(this, Observer { onUserLoaded(it) })
        // getLong returns 0 when quote_id is missing. A different quote id than the view model
        // holds means a new checkout, so the shared selection is cleared. Returning to the same
        // quote keeps what the user picked.
        val quoteId = args.getLong("quote_id")
        if (viewModel.quoteId == null || viewModel.quoteId != quoteId) {
            viewModel.setQuoteId(args.getLong("quote_id"))
            paymentSharedViewModel.reset()
        }
        reObserve(viewModel.loadingState, this, Observer { onLoadingChanged(view, it) })
        // The shared loading flag drives onWalletSelectionChanged, which reselects the stored card
        // whenever the flag is not false.
        reObserve(paymentSharedViewModel.loading,
            this,
            Observer { onWalletSelectionChanged(view, it) })
        // Registers the field instance so that onDestroyView can detach it by identity.
        reObserve(paymentSharedViewModel.selectedMethod, this, paymentItemObserver)
        reObserve(paymentSharedViewModel.errorResId, this, errorStringObserver)

        disposables.addDisposable(view.findViewById<PaymentSelector?>(ViewIds.paymentSelector)?.throttledClicks()
            ?.subscribe { unit -> onAddPaymentClick(unit) })

        disposables.addDisposable(view.findViewById<LoadingButton>(ViewIds.confirmButton).button?.throttledClicks()?.subscribe { unit -> onConfirmClick(view,
            unit) })


        // The last known location is requested only when permission is held, which is why the lint
        // warning is suppressed. A null location is ignored in onLocationUpdated.
        if (PermissionUtils.hasLocationPermission(activity!!)) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    onLocationUpdated(
                        location
                    )
                }
        }

        view.findViewById<AlphaButton>(ViewIds.validationCodeButton).setOnClickListener { onValidationCodeClick(it) }

        reObserve(viewModel.afterSessionState, this, afterSessionStateObserver)

        // Must run before sessionResource is observed and before any session starts, so the
        // after-session prompt state matches this zone's SMS setting.
        viewModel.setAfterSessionActive(args.getBoolean("zoneSmsEnabled"))
        reObserve(viewModel.sessionResource, this, sessionStateObserver)
        // The card id passed in is looked up and selected once it loads; see onSelectedCardLoaded.
        addedCardId?.let {
            viewModel.getCard(it).observe(this, Observer<Resource<Card>> { onSelectedCardLoaded(it) })
        }
    }

    private fun onLoadingChanged(view: View, loading: Boolean?) {
        // A null loading value counts as not loading.
        view.findViewById<LoadingButton>(ViewIds.confirmButton).setLoading(loading ?: false)
    }

    private fun onUserLoaded(resource: Resource<User?>) {
        // Only a successful load updates the flag; loading and error states keep the previous
        // value.
        if (resource.status != Status.SUCCESS) return
        hasPaypalLinked = resource.data?.paypalId != null
    }

    private fun onLocationUpdated(location: Location?) {
        if (location != null) {
            viewModel.setLocation(location)
        }
    }

    private fun onConfirmClick(view: View, unit: Unit) {
        // A hidden selector on a quote that is not fully validated means no usable payment is set
        // up, so the button starts a setup path instead of paying. Otherwise the current selection
        // is paid.
        if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).visibility == View.GONE && (viewModel.quote.value?.let { isFullyValidated(it) } != true)) {
            val isWalletOnly = viewModel.quote.value?.let { isWalletOnly(it) } ?: false
            val paymentTypes = getPaymentTypes(isWalletOnly)

            // A wallet-only quote with any saved card or a linked paypal account skips the type
            // sheet and opens the wallet payment screen directly.
            if (isWalletOnly && (cards.isNotEmpty() || hasPaypalLinked)) {
                viewModel.quoteId?.let {
                    mainNavigationEventHandler.pushWalletPayment(router, it, this, true)
                }
                return
            }

            // Two or more accepted types are offered in an action sheet. The tapped label is
            // passed to handlePaymentMethod, which matches it against the same localized strings.
            if (paymentTypes.size >= 2) {
                activity?.let {
                    actionSheet(it) {
                        items = paymentTypes
                        itemClickListener = { _, index ->
                            handlePaymentMethod(paymentTypes[index], isWalletOnly)
                        }
                        build().show()
                    }
                }
            } else {
                handlePaymentMethod(paymentTypes.first(), isWalletOnly)
            }
        } else {

            val selectedPayment = paymentSharedViewModel.selectedMethod.value

            // Whether this payment used Google Pay is stored, so routeByQuote can preselect Google
            // Pay on a later quote.
            LanguagePreferenceReader(sharedPreferences).setGooglePayPreferred(selectedPayment is GooglePayPaymentMethod)

            // A positive recharge count means the wallet must be topped up before paying. The
            // amount is count times the first charge option's fee; for example, 2 recharges at a
            // fee of 5.0 give 10.0, formatted in the offer's currency.
            val rechargeCount = viewModel.getRechargeCount(selectedPayment, extendingSession)
            if (rechargeCount > 0) {
                val walletItem = selectedPayment as WalletPaymentMethod
                val option = walletItem.wallet.offer.chargeOptions.firstOrNull()
                // Without a charge option, no alert is shown and nothing is submitted.
                if (option != null) {
                    val total = rechargeCount * option.fee
                    val formattedPrice = CurrencyFormatter.formatPrice(total,
                        walletItem.wallet.offer.currency,
                        activity!!)

                    // A wallet backed by Google Pay needs a Google Pay sheet for the reload
                    // amount. Only balance and currency of the WalletPurchaseData built below are
                    // read, and the confirm button is put into loading until onActivityResult
                    // answers.
                    if (walletItem.wallet.thirdParty == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(
                            Locale.ROOT)) {
                        showWalletReloadAlert(formattedPrice) {
                            val offerAcceptedCards = walletItem.wallet.offer.acceptedCards
                            val walletPurchaseData = WalletPurchaseData(null,
                                "",
                                0,
                                "",
                                walletItem.wallet.offer.currency,
                                total,
                                0.0f,
                                "",
                                null,
                                null)

                            requestPayment(walletPurchaseData.balance,
                                walletPurchaseData.currency,
                                operatorPreferences.getPciRegion().uppercase(Locale.ROOT),
                                offerAcceptedCards)
                            viewModel.loadingState.postValue(true)
                        }
                        return
                    }
                    // Any other wallet just confirms the reload and submits through
                    // confirmPayment.
                    showWalletReloadAlert(formattedPrice) {
                        confirmPayment(view)
                    }
                }

            } else {
                // Google Pay payments, either direct or through a wallet purchase whose card type
                // is googlepay, must first fetch a token. The submit then happens when the token
                // comes back.
                val walletPurchase = selectedPayment as? WalletPurchasePaymentMethod
                if (walletPurchase?.wallet?.cardType == "googlepay" ||
                    selectedPayment is GooglePayPaymentMethod) {
                    val offerAcceptedCards =
                        viewModel.quote.value?.let { getOfferAcceptedCards(it) } ?: emptyList()
                    // A direct Google Pay payment charges the first quote option's total in the
                    // quote currency. A wallet purchase charges the wallet's balance in the
                    // wallet's currency.
                    val totalPrice = if (selectedPayment is GooglePayPaymentMethod) {
                        viewModel.quote.value?.paymentOptions?.firstOrNull()?.total!!
                    } else {
                        walletPurchase?.wallet?.balance!!
                    }
                    val currency = if (selectedPayment is GooglePayPaymentMethod) {
                        viewModel.quote.value?.currency!!
                    } else {
                        walletPurchase?.wallet?.currency!!
                    }

                    requestPayment(totalPrice,
                        currency,
                        operatorPreferences.getPciRegion().uppercase(Locale.ROOT),
                        offerAcceptedCards)
                    // Loading stays on until onActivityResult clears it or the token-bearing
                    // selection reaches confirmPayment.
                    viewModel.loadingState.postValue(true)
                    return
                }
                confirmPayment(view)
            }

        }
    }

    /**
     * The dialog view is inflated with the controller's root only for layout parameters. The
     * analytics event name depends on whether a session is being extended.
     */
    private fun showWalletReloadAlert(totalPriceWithCurrency: String?, confirm: () -> Unit) {
        activity?.let {
            val alertDialogBuilder = AlertDialog.Builder(it)
            val walletReloadDialog =
                it.layoutInflater.inflate(R.layout.view_wallet_reload_alert, view as ViewGroup, false)
            val walletReloadAlertDialog = alertDialogBuilder.setView(walletReloadDialog).create()
            val analyticsEvent = if (extendingSession) "extend_session_wallet_reload_alert" else "create_session_wallet_reload_alert"
            analytics.logEvent(analyticsEvent)
            configureWalletReloadDialog(totalPriceWithCurrency, walletReloadDialog, walletReloadAlertDialog, confirm)
            walletReloadAlertDialog.show()
        }
    }

    private fun configureWalletReloadDialog(
        totalPriceWithCurrency: String?,
        walletReloadDialog: View,
        walletReloadAlertDialog: AlertDialog,
        confirm: () -> Unit
    ) {
        val confirmButton = walletReloadDialog.findViewById<Button>(R.id.buttonConfirm)
        val cancelButton = walletReloadDialog.findViewById<Button>(R.id.buttonCancel)
        val walletReloadMessage = walletReloadDialog.findViewById<TextView>(R.id.walletReloadMessage)

        val confirmEvent = if (extendingSession) "extend_session_wallet_reload_confirm" else "create_session_wallet_reload_confirm"
        val cancelEvent = if (extendingSession) "extend_session_wallet_reload_cancel" else "create_session_wallet_reload_cancel"

        // The confirm button reads extend or start parking to match the flow, and the message
        // embeds the already formatted reload total.
        val buttonText = if (extendingSession) resources?.getString(R.string.extend) else resources?.getString(R.string.start_parking)

        walletReloadMessage.text = resources?.getString(R.string.wallet_reload_message, totalPriceWithCurrency)
        confirmButton.text = buttonText
        confirmButton.setOnClickListener { onWalletReloadConfirm(confirmEvent, confirm, walletReloadAlertDialog, it) }
        cancelButton.setOnClickListener { onWalletReloadCancel(cancelEvent, walletReloadAlertDialog, it) }
    }

    /**
     * The confirm action runs before the dialog is dismissed, and the analytics event is logged
     * first, even if the action fails.
     */
    private fun onWalletReloadConfirm(confirmEvent: String, confirm: () -> Unit, walletReloadAlertDialog: AlertDialog, view: View) {
        analytics.logEvent(confirmEvent)
        confirm()
        walletReloadAlertDialog.dismiss()
    }

    private fun onWalletReloadCancel(cancelEvent: String, walletReloadAlertDialog: AlertDialog, view: View) {
        analytics.logEvent(cancelEvent)
        walletReloadAlertDialog.dismiss()
    }

    /**
     * Wallet-only quotes list the payment types accepted for the wallet offer; others list the
     * quote's accepted types. The result is passed through sortPaymentTypes before display.
     */
    private fun getPaymentTypes(isWalletOnly: Boolean): List<String> {
        val availablePayments = when (isWalletOnly) {
            true -> viewModel.quote.value?.let { getAllAcceptedOfferPaymentTypes(it) } ?: emptyList()
            false -> viewModel.quote.value?.let { getAcceptedPaymentTypes(it) } ?: emptyList()
        }
        return sortPaymentTypes(availablePayments, true)
    }

    /**
     * Dispatches on the localized label, not a type code, so it must receive strings produced from
     * the same resources. Any label that matches none of the three does nothing.
     */
    internal fun handlePaymentMethod(paymentMethod: String?, isWalletOnly: Boolean) {
        when (paymentMethod) {
            getStringOrEmpty(R.string.google_pay) -> {
                // Google Pay is selected with an empty token. The selection observer therefore
                // only updates the UI, and a wallet-only quote additionally opens the wallet
                // payment screen.
                viewModel.quoteId?.let { quoteId ->
                    paymentSharedViewModel.setSelectedMethod(GooglePayPaymentMethod(""))
                    if (isWalletOnly) {
                        mainNavigationEventHandler.pushWalletPayment(router, quoteId, this)
                    }
                }

            }
            getStringOrEmpty(R.string.credit_card) -> {
                mainNavigationEventHandler.pushAddCard(router, viewModel.quoteId, isWalletOnly)
            }
            getStringOrEmpty(R.string.paypal) -> {
                mainNavigationEventHandler.pushAddPaypal(router,
                    viewModel.quoteId,
                    isWalletOnly)
            }
        }
    }

    /**
     * Reads the navigation arguments and sets up the collaborators that onViewCreated and every
     * handler use.
     */
    override fun initServices() {
        super.initServices()

        // getLong returns 0 for a missing key, so sessionId is never null here. The 0L check is
        // what separates a new session from an extension.
        sessionId = args.getLong("sessionId")
        addedCardId = args.getLong("addedCardId")
        extendingSession = sessionId != null && sessionId != 0L
        if (extendingSession) {
            screenName = "extend_session_confirm"
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)

        ScreenTracker.track(this)

        // Scoping to the activity shares the selection with other screens of the same activity.
        // Without an activity the controller cannot work, so it fails immediately.
        paymentSharedViewModel = activity?.let { activity ->
            ViewModelProvider(activity as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // Re-armed on each service initialisation so the next quote emission always picks a
        // default method.
        quoteAutoSelectPending = true
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // Only these three sources are detached here; the other reObserve registrations stay bound
        // to the controller's lifecycle.
        paymentSharedViewModel.selectedMethod.removeObserver(paymentItemObserver)
        viewModel.cards.removeObservers(this)
        viewModel.loadWallets().removeObservers(this)
    }

    /**
     * Every quote emission redraws fees and zone details. The merchant-of-record row is hidden
     * unless the quote says passport is merchant of record.
     */
    private fun onQuoteUpdated(quote: Quote) {
        this.view?.let { v -> bindQuoteToView(quote, v) }
        if (!quote.passportIsMerchantOfRecord) {
            this.view?.findViewById<LinearLayout?>(ViewIds.merchantOfRecord)?.visibility = View.GONE
        }
        // An extension keeps the method of the existing session (see onSessionStatusChanged), so
        // only the session id is pushed and auto-selection is skipped.
        if (extendingSession) {
            sessionId?.let { sessionId ->
                viewModel.setSessionId(sessionId)
            }
            return
        }

        // Auto-selection runs for the first quote after creation, or for any later quote while
        // nothing is selected. A user's choice is therefore not overwritten by later quote
        // refreshes.
        val shouldAutoSelect = quoteAutoSelectPending || paymentSharedViewModel.selectedMethod.value == null
        if (shouldAutoSelect) {
            quoteAutoSelectPending = false
            routeByQuote(quote)
        }
    }

    /**
     * Picks the default payment source. A fully validated quote needs none, a wallet-only quote
     * looks at wallets, and otherwise Google Pay, wallets or cards are tried in that order.
     */
    private fun routeByQuote(quote: Quote?) {
        when {
            quote != null && isFullyValidated(quote) -> {
                resetConfirmButton()
            }

            // Wallets are loaded only when some payment option lists wallet items. Otherwise a
            // wallet-only quote gets no default and refreshPaymentUi is not called from here.
            quote != null && isWalletOnly(quote) -> {
                if (quote.paymentOptions?.firstOrNull { option ->
                        !option.walletItems.isNullOrEmpty()
                    } != null) {
                    observeWallets()
                }
            }

            else -> {
                // Google Pay counts only if the first option lists it and the last payment used
                // Google Pay. For example, methods ["card", "googlepay"] with the preference set
                // select Google Pay without loading cards or wallets.
                val googlePayMethod = quote?.paymentOptions?.firstOrNull()
                    ?.paymentMethods
                    ?.find { it == PaymentMethod.PaymentType.GOOGLEPAY.toString().lowercase() }

                val isGooglePayPreferred = LanguagePreferenceReader(sharedPreferences).isGooglePayPreferred()

                if (googlePayMethod != null && isGooglePayPreferred) {
                    resetPaymentSelection()
                } else {
                    if (quote?.paymentOptions?.firstOrNull { option ->
                            !option.walletItems.isNullOrEmpty()
                        } != null) {
                        observeWallets()
                    } else {
                        observeCards()
                    }
                }
            }
        }
    }

    /**
     * The stored preference is consumed here and set again on the next confirm click, so it
     * reflects only the most recent payment.
     */
    private fun resetPaymentSelection() {
        paymentSharedViewModel.setSelectedMethod(GooglePayPaymentMethod(""))
        LanguagePreferenceReader(sharedPreferences).setGooglePayPreferred(false)
        refreshPaymentUi()
    }

    /**
     * Fees come from the first payment option and are drawn only when both items and total exist.
     * The zone name, zone number and space-or-plate arguments are required and throw if absent.
     */
    private fun bindQuoteToView(quote: Quote, view: View) {
        val quoteOption = quote.paymentOptions?.firstOrNull()
        val items = quoteOption?.items
        val totalPrice = quote.paymentOptions?.firstOrNull()?.total

        if (items != null && totalPrice != null) {
            view.findViewById<FeeView?>(ViewIds.feeView)?.setFees(quote.currency,
                items,
                totalPrice)
        }

        view.findViewById<TimeView?>(ViewIds.timeView)?.setZoneNameLabel(view.resources.getString(R.string.zone_label,
            args.getString("locationType"),
            view.resources.getString(R.string.name)))
        view.findViewById<TimeView?>(ViewIds.timeView)?.setZoneName(args.getString("zoneName") ?: throw IllegalArgumentException("Zone name should not be null"))
        view.findViewById<TimeView?>(ViewIds.timeView)?.setZoneNumberLabel(view.resources.getString(R.string.zone_label,
            args.getString("locationType"),
            view.resources.getString(R.string.number)))
        view.findViewById<TimeView?>(ViewIds.timeView)?.setZoneNumber(args.getString("zoneNumber") ?: throw IllegalArgumentException("Zone number should not be null"))
        // The label is space when the quote has a spaceId, otherwise vehicle; the value shown
        // comes from the spaceOrLPN argument either way.
        view.findViewById<TimeView?>(ViewIds.timeView)?.setSpaceOrLPNlabel(quote.spaceId?.let { view.resources.getString(R.string.space) } ?: view.resources.getString(
            R.string.vehicle))
        view.findViewById<TimeView?>(ViewIds.timeView)?.setSpaceOrLPN(args.getString("spaceOrLPN") ?: throw IllegalArgumentException("Space or LPN should not be null"))
        view.findViewById<TimeView?>(ViewIds.timeView)?.setTimezone(quote.timezone)
        view.findViewById<TimeView?>(ViewIds.timeView)?.setEndTime(quote.endTime)

        bindOfferButton(quote, view)
    }

    /**
     * The offer row is clickable only when the quote accepts the offer method. With no accepted
     * methods, or without offer, it is hidden.
     */
    private fun bindOfferButton(quote: Quote, view: View) {
        val acceptedPaymentMethods = getAcceptedPaymentMethods(quote)
        if (acceptedPaymentMethods != null && acceptedPaymentMethods.contains("offer")) {
            view.findViewById<View>(ViewIds.walletOffer).setOnClickListener { onOfferClick(it) }
        } else {
            view.findViewById<View>(ViewIds.walletOffer).visibility = View.GONE
        }
    }

    private fun onOfferClick(view: View) {
        viewModel.quoteId?.let { quoteId ->
            mainNavigationEventHandler.pushWalletPayment(router, quoteId, this)
        }
    }

    /**
     * Runs after a create request failed with an unrecognised client error, to find out whether a
     * session was created anyway.
     */
    private fun observeCheckSession() {
        val checkSessionLiveData = viewModel.getActiveSessions()
        checkSessionLiveData.observe(this, Observer {
            onCheckSession(checkSessionLiveData, it)
        })
    }

    private fun onCheckSession(
        checkSessionLiveData: LiveData<Resource<Session>>,
        sessionResource: Resource<Session>
    ) {
        when (sessionResource.status) {
            // An active session found after the failure is treated as a success: it is logged, its
            // card is remembered and creation is announced. A success without data is reported as
            // a failed payment.
            Status.SUCCESS -> {
                sessionResource.data?.let { session ->
                    SessionAnalytics.logSessionCreated(analytics, session)

                    viewModel.lastUsedCard = session.card?.id
                    paymentSharedViewModel.reset()
                    viewModel.notifySessionCreated(session.id)
                    // Observers are removed after a terminal result so later emissions of this
                    // LiveData do not notify twice.
                    checkSessionLiveData.removeObservers(this)
                } ?: run {
                    showErrorMessage(PaymentError.PAYMENT_FAILED.errorString)
                }
            }
            Status.ERROR -> {
                showErrorMessage(PaymentError.PAYMENT_FAILED.errorString)
                checkSessionLiveData.removeObservers(this)
            }
            else -> {
            }
        }
    }

    /**
     * Cards are loaded only on demand from routeByQuote or onWalletsLoaded, never directly from
     * onViewCreated.
     */
    private fun observeCards() {
        reObserve(viewModel.cards, this, Observer { this.onCardsLoaded(it) })
    }

    private fun onCardsLoaded(resource: Resource<List<Card>>?) {
        when (resource?.status) {
            Status.SUCCESS -> {
                // Cards are kept only if their lowercase type is among the quote's accepted
                // methods, and the last used card wins among them. For example, with accepted
                // cards 1 and 2 and lastUsedCard 2, card 2 is selected. If lastUsedCard is 9, no
                // card matches, so card 1 is. With lastUsedCard null, the filter keeps all, so
                // card 1 is.
                val allowedPaymentMethods = viewModel.quote.value?.let { getAcceptedPaymentMethods(it) }

                cards = resource.data ?: emptyList()
                val allowedPaymentMethodsCards = cards.filter { card ->
                    allowedPaymentMethods?.contains(card.type.lowercase()) == true
                }
                val previousCardId = viewModel.lastUsedCard
                val lastCards = allowedPaymentMethodsCards.filter { card ->
                    previousCardId == null || card.id == previousCardId
                }
                val selectedCard =
                    lastCards.takeIf { it.isNotEmpty() }?.first() ?: allowedPaymentMethodsCards.firstOrNull()
                selectedCard?.let {
                    paymentSharedViewModel.setSelectedMethod(CardPaymentMethod(it))
                    paymentSharedViewModel.setSelectedCard(it)
                }
                // The UI is refreshed on both success and error, so a failed card load still shows
                // the setup path.
                refreshPaymentUi()
            }
            Status.ERROR -> refreshPaymentUi()
            else -> {
            }
        }
    }

    /**
     * Brings the selector, confirm button and offer row in line with the quote and the loaded
     * payment sources. A fully validated quote needs no payment, so only the confirm label is
     * restored.
     */
    private fun refreshPaymentUi() {
        val quote = viewModel.quote.value

        if (quote != null && isFullyValidated(quote)) {
            resetConfirmButton()
            return
        }

        this.view?.let { v ->
            v.findViewById<LoadingButton>(ViewIds.confirmButton).setLoading(false)

            val isWalletOnly = viewModel.quote.value?.let { isWalletOnly(it) } ?: false
            val validWallets = viewModel.quote.value?.let { getValidWallets(it) } ?: emptyList()
            val acceptedCards = viewModel.quote.value?.let { getAcceptedCards(it) } ?: emptyList()
            val offerAcceptedCards =
                viewModel.quote.value?.let { getOfferAcceptedCards(it) } ?: emptyList()

            // Readiness is checked against the union of the quote's accepted cards and the offer's
            // accepted cards.
            checkReadyToPay(acceptedCards + offerAcceptedCards)

            // Setup is needed when a wallet-only quote has no valid wallets, or another quote has
            // no loaded cards. For example, a non-wallet quote whose card load failed has an empty
            // list and shows the setup label.
            val shouldLaunchAddPayment =
                (isWalletOnly && validWallets.isEmpty()) || (!isWalletOnly && cards.isEmpty())

            if (shouldLaunchAddPayment) {
                val selectPayment = if (isWalletOnly) R.string.setup_wallet else R.string.setup_payment
                // For wallet-only quotes, an existing selection such as Google Pay keeps the
                // selector visible. A card quote hides it whenever no cards are loaded.
                if (isWalletOnly) {
                    // Keep the current selection when a payment method is already chosen
                    if (paymentSharedViewModel.selectedMethod.value == null) {
                        v.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                            .visibility = View.GONE

                        v.findViewById<LoadingButton>(ViewIds.confirmButton)
                            .setButtonText(getStringOrEmpty(selectPayment))
                    }
                } else {
                    v.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                        .visibility = View.GONE

                    v.findViewById<LoadingButton>(ViewIds.confirmButton)
                        .setButtonText(getStringOrEmpty(selectPayment))
                }
            }

            // The offer text names the capitalized location type; the row is hidden whenever
            // shouldShowOffer says no.
            if (shouldShowOffer(viewModel.quote.value, shouldLaunchAddPayment)) {
                v.findViewById<View>(ViewIds.walletOffer)
                    .visibility = View.VISIBLE

                v.findViewById<View>(ViewIds.walletOffer).findViewById<TextView>(ViewIds.walletOfferText)
                    .setText(v.resources.getString(R.string.wallet_offer, args.getString("locationType")?.let { CurrencyFormatter.capitalized(it) }))
            } else {
                v.findViewById<View>(ViewIds.walletOffer).visibility = View.GONE
            }
        }
    }

    /**
     * A lone wallet-only option offers no extra wallet unless setup is needed. Beyond that, the
     * offer needs the showMultipleWalletOffers argument, no selection or a needed setup, and at
     * least one offer option in the quote.
     */
    private fun shouldShowOffer(
        quote: Quote?,
        shouldLaunchAddPayment: Boolean
    ): Boolean {
        if (quote == null) {
            return false
        } else {
            val walletOnly = viewModel.quote.value?.let { isWalletOnly(it) } ?: false

            if (quote.paymentOptions?.size == 1 && walletOnly) {
                if (!shouldLaunchAddPayment) {
                    return false
                }
            }
            val showMultipleWalletOffers = args.getBoolean("showMultipleWalletOffers")
            val selectedPaymentMethod = paymentSharedViewModel.selectedMethod.value
            return if (showMultipleWalletOffers && (selectedPaymentMethod == null || shouldLaunchAddPayment)) {
                getOfferOptions(quote).isNotEmpty()
            } else {
                false
            }
        }

    }

    /**
     * Only the label is changed; loading state and selector visibility stay as they are.
     */
    private fun resetConfirmButton() {
        view?.findViewById<LoadingButton?>(ViewIds.confirmButton)
            ?.setButtonText(getStringOrEmpty(R.string.confirm_payment))
    }

    /**
     * The analytics event is logged even when no quote is loaded yet, in which case the click goes
     * nowhere.
     */
    private fun onAddPaymentClick(unit: Unit) {
        val paymentMethods = viewModel.quote.value?.let { getAcceptedPaymentMethods(it) }
        val wallets = viewModel.quote.value?.let { getValidWallets(it) } ?: emptyList()
        val analyticsEvent = "create_session_add_payment"

        analytics.logEvent(analyticsEvent)

        val quote = viewModel.quote.value ?: return

        // The payment list is opened with the quote's zone and id, its accepted methods, valid
        // wallets and wallet flags, and this controller as target.
        mainNavigationEventHandler.pushCheckoutPaymentList(false, viewModel.quote.value?.let { getWalletFlags(it) } ?: emptyList(), router, quote.zoneId, quote.id, paymentMethods, wallets, this)
    }

    /**
     * The valid wallet ids are taken from the quote at call time, so a later quote change does not
     * alter this filter.
     */
    private fun observeWallets() {
        val validWalletIds = viewModel.quote.value?.let { getValidWallets(it) } ?: emptyList()

        reObserve(viewModel.loadWallets(), this, Observer {
            this.onWalletsLoaded(validWalletIds, it)
        })

    }

    /**
     * Wallets pass only if the quote lists their id and they are backed by a card, a paypal id or
     * a third party. The first such wallet becomes the selection. No match, or a load error, falls
     * back to cards; LOADING is ignored.
     */
    private fun onWalletsLoaded(validWalletIds: List<Long>, resource: Resource<List<Wallet>>?) {
        when {
            resource?.status == Status.SUCCESS -> {
                wallets = resource.data?.toList()

                val allowedWallets = wallets?.filter { wallet ->
                    validWalletIds.contains(wallet.id)
                }

                val acceptedWallets = allowedWallets?.filter { wallet ->
                    wallet.card != null || wallet.paypal_id != null || wallet.thirdParty != null
                }?.toList()

                if (acceptedWallets.isNullOrEmpty()) {
                    observeCards()
                } else {
                    acceptedWallets.firstOrNull()?.let {
                        paymentSharedViewModel.setSelectedMethod(WalletPaymentMethod(it))
                        paymentSharedViewModel.setWallet(it)
                    }
                    refreshPaymentUi()
                }
            }
            resource?.status == Status.ERROR -> {
                observeCards()
            }
        }
    }

    /**
     * Restores the selection from an existing session: its card first, then its wallet, then
     * Google Pay when the session's third party is googlepay. Other statuses leave the selection
     * alone.
     */
    private fun onSessionStatusChanged(sessionResource: Resource<Session>?) {
        when (sessionResource?.status) {
            Status.SUCCESS -> {
                val session = sessionResource.data
                if (session?.card != null) {
                    session.card?.let {
                        paymentSharedViewModel.setSelectedMethod(CardPaymentMethod(it))
                        paymentSharedViewModel.setSelectedCard(it)
                    }
                } else if (session?.wallet != null) {
                    session.wallet?.let {
                        paymentSharedViewModel.setSelectedMethod(WalletPaymentMethod(it))
                        paymentSharedViewModel.setWallet(it)
                    }
                } else if (session?.thirdParty == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(
                        Locale.ROOT)) {
                    paymentSharedViewModel.setSelectedMethod(GooglePayPaymentMethod(""))
                }
            }
            else -> {
            }
        }
    }

    /**
     * LOAD_PAYMENT_DATA_REQUEST_CODE results carry Google Pay PaymentData. The token is read from
     * paymentMethodData.tokenizationData.token in its JSON.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            LOAD_PAYMENT_DATA_REQUEST_CODE -> when (resultCode) {
                Activity.RESULT_OK -> {
                    data?.let {
                        // org.json getJSONObject and getString throw JSONException when a key is
                        // missing, so a result without the expected token path ends in the
                        // payment-failed message instead of a crash.
                        try {
                            val paymentData = PaymentData.getFromIntent(data)
                            val paymentInformation = paymentData?.toJson()
                            val paymentMethodData = paymentInformation?.let { it1 -> JSONObject(it1).getJSONObject("paymentMethodData") }
                            val tokenizationData = paymentMethodData?.getJSONObject("tokenizationData")
                            val gpayToken = tokenizationData?.getString("token")
                            // The token goes to the shared model; a selection carrying it
                            // re-enters onPaymentItemChanged, which submits the payment.
                            gpayToken?.let { token -> paymentSharedViewModel.updatePaymentWithGPayToken(token) }
                        } catch (e: JSONException) {
                            viewModel.loadingState.postValue(false)
                            showErrorMessage(PaymentError.PAYMENT_FAILED.errorString)
                        }
                    } ?: run {
                        viewModel.loadingState.postValue(false)
                    }
                }

                // A user cancel only stops loading, while a Google Pay error also shows the
                // payment-failed message.
                Activity.RESULT_CANCELED -> viewModel.loadingState.postValue(false)
                AutoResolveHelper.RESULT_ERROR -> {
                    viewModel.loadingState.postValue(false)
                    showErrorMessage(PaymentError.PAYMENT_FAILED.errorString)
                }
                else -> {
                }
            }
        }
    }

    /**
     * An extension sends the selector's type and any Google Pay token to extendSession. A new
     * session needs a selected item unless the first option's total is exactly 0.0, when it may
     * start with none.
     */
    private fun confirmPayment(view: View) {
        if (extendingSession) {
            analytics.logEvent("extend_session_confirm_pay")
            sessionId?.let {
                viewModel.quote.value?.let { quote ->
                    var token: String? = null
                    // Only wallet and Google Pay items carry a token; cards and other items extend
                    // with a null token.
                    when (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem) {
                        is WalletPaymentMethod -> {
                            token = (view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                                .paymentItem as? WalletPaymentMethod)?.gPayToken
                        }

                        is GooglePayPaymentMethod -> {
                            token = (view.findViewById<PaymentSelector>(ViewIds.paymentSelector)
                                .paymentItem as? GooglePayPaymentMethod)?.gPayToken
                        }
                    }
                    extendSession(it, quote,
                        view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem?.type,
                        token)
                }
            }
        } else {
            viewModel.quote.value?.let { quote ->
                val total = quote.paymentOptions?.firstOrNull()?.total
                if (total == 0.0f) {
                    observeSelectedPayment(view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem)
                } else if (view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem == null) {
                    val analyticsEvent = "create_session_confirm_payment_required"
                    analytics.logEvent(analyticsEvent)
                    val errorString = resources?.getString(R.string.error_payment_type_required) ?: ""
                    applyConfigs(ConfigItem.fromMessage(errorString))
                } else {
                    observeSelectedPayment(view.findViewById<PaymentSelector>(ViewIds.paymentSelector).paymentItem)
                }
            }
        }
    }

    /**
     * With an item, the session is started with that payment. Without one, a stored promo code
     * starts a validation session; if that call returns null, or there is no code, a plain session
     * is started.
     */
    private fun observeSelectedPayment(paymentItem: PaymentMethod?) {
        val viewLiveData: LiveData<Resource<Session>> = paymentItem?.let {
            viewModel.startSessionWithPayment(it)
        } ?: run {
            viewModel.promoCode?.let {
                viewModel.startSessionWithValidation(it) ?: viewModel.startSession()
            } ?: viewModel.startSession()
        }

        viewLiveData.observe(this, Observer { onPaymentResult(it) })
    }

    /**
     * A success counts as handled only when session data exists and the branding view is on
     * screen. Otherwise, like an error without an error body, it falls through to the server error
     * message.
     */
    private fun onExtendSessionResult(args: Bundle, sessionResource: Resource<Session>?) {
        var sessionHandled = false
        when (sessionResource?.status) {
            Status.SUCCESS -> {
                sessionResource.data?.let { session ->
                    view?.findViewById<SensoryBrandingView?>(ViewIds.sensoryBranding)?.let { sensoryBrandingView ->
                        sensoryBrandingView.playSensoryBranding(activity, session.card) {

                            val analyticsTransaction = session.transactions?.lastOrNull()
                            analyticsTransaction?.let { transaction ->
                                SessionAnalytics.logSessionExtended(analytics, session, transaction)
                            }

                            confirmPaymentSharedViewModel.finishWithSuccess()

                            if (args.getBoolean("KEY_FROM_ACTIVE_SESSIONS")) {
                                activity?.finish()
                            } else {
                                navigateBack()
                            }
                        }

                        sessionHandled = true
                    }
                }

                if (sessionHandled == false) {
                    showServerError()
                }
            }

            Status.ERROR -> {
                SessionAnalytics.logSessionError(analytics, "extend_session_confirm_pay_error", sessionResource)

                // Codes 400 to 499 are client errors: an expired quote gets the expiry alert and
                // any other one the extension-failed message. Other codes show the server error.
                sessionResource.error?.let { error ->
                    when (error.code) {
                        in 400..499 -> {
                            when (sessionResource.message) {
                                PaymentError.QUOTE_EXPIRED.errorType -> showQuoteExpired()
                                else -> showErrorMessage(R.string.error_payment_extension_failed)
                            }
                        }
                        else -> showServerError()
                    }
                    sessionHandled = true
                }

                if (sessionHandled == false) {
                    showServerError()
                }
            }

            else -> {
            }
        }
    }

    /**
     * A new session is announced only after the branding animation finishes. The shared selection
     * is then reset and the card remembered as last used for the next checkout.
     */
    private fun onPaymentResult(sessionResource: Resource<Session>?) {
        when (sessionResource?.status) {
            Status.SUCCESS -> {
                sessionResource.data?.let { session ->
                    view?.findViewById<SensoryBrandingView?>(ViewIds.sensoryBranding)?.let {
                        it.playSensoryBranding(activity, session.card) {
                            SessionAnalytics.logSessionCreated(analytics, session)

                            viewModel.lastUsedCard = session.card?.id
                            paymentSharedViewModel.reset()
                            viewModel.notifySessionCreated(session.id)
                        }
                    }
                }
            }

            Status.ERROR -> {
                val sessionErrorEvent = "create_session_confirm_pay_error"
                Logger.error("Create session confirm pay error: " + sessionResource.message)
                SessionAnalytics.logSessionError(analytics, sessionErrorEvent, sessionResource)

                sessionResource.error?.code?.let { statusCode ->
                    when (statusCode) {
                        in 400..499 -> {
                            // Known client error types map to their own messages and an expired
                            // quote to the expiry alert. Any other 4xx may still have created a
                            // session, so active sessions are checked. Non-4xx codes, or a missing
                            // code, show the server error.
                            when (sessionResource.message) {
                                PaymentError.AUTO_RECHARGE.errorType -> showErrorMessage(PaymentError.AUTO_RECHARGE.errorString)
                                PaymentError.CARD_DECLINED.errorType -> showErrorMessage(PaymentError.CARD_DECLINED.errorString)
                                PaymentError.DUPLICATE_TRANSACTION.errorType -> showErrorMessage(PaymentError.DUPLICATE_TRANSACTION.errorString)
                                PaymentError.INVALID_CARD_ADDRESS.errorType -> showErrorMessage(PaymentError.INVALID_CARD_ADDRESS.errorString)
                                PaymentError.INVALID_EXPIRATION_DATE.errorType -> showErrorMessage(PaymentError.INVALID_EXPIRATION_DATE.errorString)
                                PaymentError.INVALID_CARD_NUMBER.errorType -> showErrorMessage(PaymentError.INVALID_CARD_NUMBER.errorString)
                                PaymentError.INVALID_CARD_TYPE.errorType -> showErrorMessage(PaymentError.INVALID_CARD_TYPE.errorString)
                                PaymentError.REPARK_LOCKOUT.errorType -> showErrorMessage(PaymentError.REPARK_LOCKOUT.errorString)
                                PaymentError.QUOTE_EXPIRED.errorType -> showQuoteExpired()
                                else -> observeCheckSession()
                            }
                        }
                        else -> showServerError()
                    }
                } ?: showServerError()
            }

            else -> {
            }
        }
    }

    /**
     * Resolves the payment type before extending. A null type blocks a paid extension with a
     * message. A free option that accepts validation is sent as CARD; for example, total 0.0 with
     * methods ["validation"] and no type extends as CARD. A free option without validation and no
     * type sends nothing.
     */
    private fun extendSession(id: Long,
                              quote: Quote,
                              paymentType: PaymentMethod.PaymentType?,
                              googlePayToken: String?) {
        var selectedPaymentType = paymentType
        quote.paymentOptions?.let {
            it.firstOrNull()?.let { firstOption ->
                if (selectedPaymentType == null && firstOption.total > 0.0f) {
                    val errorString = resources?.getString(R.string.error_payment_type_required) ?: ""
                    applyConfigs(ConfigItem.fromMessage(errorString))
                } else {
                    if (firstOption.total <= 0.0f && firstOption.paymentMethods.contains("validation")) {
                        selectedPaymentType = PaymentMethod.PaymentType.CARD
                    }
                    selectedPaymentType?.let { type ->
                        viewModel.extendSession(id, type, googlePayToken).observe(this, checkSessionObserver)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * onActivityResult acts only on results carrying this request code.
         */
        private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 111

        /**
         * Nullable arguments are stored only when present. Readers fall back to Bundle defaults,
         * so an absent zoneSmsEnabled reads as false and an absent sessionId as 0, which
         * initServices treats as a new session.
         */
        fun newInstance(
            zoneName: String,
            zoneNumber: String,
            spaceOrLPN: String,
            quoteId: Long,
            sessionId: Long?,
            isQuickPark: Boolean,
            zoneSmsEnabled: Boolean?,
            fromActiveSessions: Boolean,
            addedCardId: Long?,
            showMultipleWalletOffers: Boolean,
            locationType: String
        ): ConfirmPaymentController {
            val confirmPaymentProps = Bundle().apply {
                putLong("quote_id", quoteId)
                putString("zoneName", zoneName)
                putString("spaceOrLPN", spaceOrLPN)
                putString("zoneNumber", zoneNumber)
                putBoolean("isQuickPark", isQuickPark)
                putBoolean("KEY_FROM_ACTIVE_SESSIONS", fromActiveSessions)
                putBoolean("showMultipleWalletOffers", showMultipleWalletOffers)
                putString("locationType", locationType)
                zoneSmsEnabled?.let { putBoolean("zoneSmsEnabled", it) }
                sessionId?.let { putLong("sessionId", it) }
                addedCardId?.let { putLong("addedCardId", it) }
            }
            return ConfirmPaymentController(confirmPaymentProps)
        }
    }

}
