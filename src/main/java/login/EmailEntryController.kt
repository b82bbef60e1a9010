/*
 * Drives the email-entry screen: it inflates the layout and binds the login button, the IME next
 * action and the Enter key to one submit path, and shows a one-time alert when created with
 * FB_AVAILABLE set. submitEmail checks the text locally, then asks EmailEntryViewModel for a login
 * LiveData whose true result saves the email and navigates on. Errors and the button's spinner
 * come back through the view model's viewState and loadingState LiveData. The alert flags live in
 * the controller's args bundle, so they persist with the controller rather than with one view.
 */
package login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.dialog.CurrencyFormatter
import com.jakewharton.rxbinding2.view.clicks
import extensions.addDisposable
import extensions.hideKeyboard
import extensions.showKeyboard
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.parkgenius.ParkGenius.R
import io.parking.core.data.reObserve
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import javax.inject.Inject
import login.FindParkingViewModel.ViewState
import tracking.ScreenTracker

class EmailEntryController : PaymentScreenController {
    /**
     * With this constructor neither flag is set, and getBoolean reads a missing key as false, so
     * no alert is shown; create() sets both explicitly.
     */
    constructor()

    constructor(args: Bundle) : super(args)

    @Inject
    lateinit var viewModel: EmailEntryViewModel

    @Inject
    lateinit var navigationEventHandler: AuthNavigator

    override fun getScreenName() = "login_screen_email"

    /**
     * Held so onDetach can dismiss it; stays null until showFacebookAlert builds one.
     */
    private var facebookAlert: AlertDialog? = null

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Dismissing here keeps the dialog from outliving the view, and resetting SHOWING_FB_ALERT
        // lets onViewCreated show it again on the next attach, since FB_AVAILABLE stays true until
        // a button is pressed.
        if (facebookAlert?.isShowing == true) {
            facebookAlert?.dismiss()
            args.putBoolean(SHOWING_FB_ALERT, false)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_get_started_email, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        bindToolbar(toolbar)
        // Runs before the fields are wired so any error left from an earlier view is cleared
        // first.
        observeViewState()

        setupEmailField(view)
        setupPhoneButton(view)
        // Ties loadingState to the login button's spinner; a null value is shown as not loading.
        reObserve(viewModel.loadingState, this) { bindLoadingState(view, it) }

        // Prefills the email saved by onEmailLoginResult; the TextWatcher is already attached by
        // setupEmailField, so the clear button becomes visible when the saved text is not blank.
        view.findViewById<TextInputEditText>(ViewIds.emailEditText).setText(viewModel.getSavedEmail())
        view.findViewById<TextInputEditText>(ViewIds.emailEditText).setOnEditorActionListener { v, a, e -> onEditorAction(v, a, e) }
        view.findViewById<TextInputEditText>(ViewIds.emailEditText).setOnKeyListener { v, k, e -> onKeyAction(v, k, e) }
        // FB_AVAILABLE stays true until one of the alert's buttons is pressed, so the alert comes
        // back on each new view until then; SHOWING_FB_ALERT stops a second copy.
        if (args.getBoolean(FB_AVAILABLE)) {
            showFacebookAlert()
        }
        // The keyboard is only requested while the controller has an activity.
        activity?.let { view.findViewById<TextInputEditText>(ViewIds.emailEditText).showKeyboard() }
    }

    private fun showFacebookAlert() {
        // short circuit if already showing this alert
        if (args.getBoolean(SHOWING_FB_ALERT)) return
        activity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
            // Inflated with the controller's view, once it has one, as parent only for layout
            // params. Passing false keeps it out of that hierarchy so the dialog can own it.
            val dialogLayout = activity.layoutInflater.inflate(R.layout.view_facebook_alert, view as? ViewGroup, false)
            facebookAlert = builder.setView(dialogLayout).create()

            // Show the dialog
            facebookAlert?.show()
            // The flag is set right after show, so a repeat call while the dialog is up returns
            // early.
            args.putBoolean(SHOWING_FB_ALERT, true)
            // Buttons are bound after the dialog exists, and the dialog is passed on so each
            // handler can dismiss it.
            bindFacebookAlertButtons(dialogLayout, facebookAlert, activity)
        }
    }

    private fun bindFacebookAlertButtons(
        dialogLayout: View,
        dialog: AlertDialog?,
        activity: Activity
    ) {
        val confirm = dialogLayout.findViewById<LoadingButton>(R.id.confirm)
        val support = dialogLayout.findViewById<LoadingButton>(R.id.support)

        setFacebookAlertListeners(confirm, support, activity, dialog)
    }

    private fun setFacebookAlertListeners(
        confirm: LoadingButton,
        support: LoadingButton,
        activity: Activity,
        dialog: AlertDialog?
    ) {
        // The inner button of a LoadingButton may be null, in which case no listener is set and
        // that button does nothing.
        confirm.button?.setOnClickListener { view ->
            onFacebookAlertDismiss(dialog, view)
        }
        support.button?.setOnClickListener { view ->
            onFacebookAlertSupport(dialog, activity, view)
        }
    }

    private fun onFacebookAlertSupport(
        dialog: AlertDialog?,
        activity: Activity,
        @Suppress("UNUSED_PARAMETER") view: View
    ) {
        // Both flags are cleared before leaving so the alert is not shown again; then a chooser
        // opens for a plain-text email with a fixed recipient and subject.
        args.putBoolean(FB_AVAILABLE, false)
        args.putBoolean(SHOWING_FB_ALERT, false)
        dialog?.dismiss()
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "plain/text"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Facebook login migration")
        activity.startActivity(Intent.createChooser(emailIntent, ""))
    }

    private fun onFacebookAlertDismiss(dialog: AlertDialog?, @Suppress("UNUSED_PARAMETER") view: View) {
        // Confirming also clears FB_AVAILABLE, so the alert does not return for this controller's
        // args.
        args.putBoolean(FB_AVAILABLE, false)
        args.putBoolean(SHOWING_FB_ALERT, false)
        dialog?.dismiss()
    }

    private fun observeViewState() {
        // clear any errors if they exist
        viewModel.clearViewState()

        // Observe for any error states from the ViewModel
        viewModel.viewState.observe(this, Observer {
            onViewStateChanged(it)
        })
    }

    private fun onViewStateChanged(state: FindParkingViewModel.ViewState?) {
        // INPUT puts the invalid-email message on the field; SERVER goes to showServerError; null,
        // as posted by clearViewState, and any other state do nothing.
        when (state) {
            ViewState.INPUT -> view?.findViewById<TextInputLayout>(ViewIds.emailInputLayout)?.error =
                activity?.getString(R.string.error_invalid_email)
            ViewState.SERVER -> showServerError()
            else -> {
            }
        }
    }

    private fun setupPhoneButton(view: View) {
        val showPhoneButton = viewModel.isBothMethodsEnabled()
        // The phone button's layout is hidden unless the config allows both login types, and
        // clicks are only subscribed when it is shown; the subscription is kept in disposables.
        view.findViewById<LinearLayout>(ViewIds.phoneButtonLayout).visibility = if (showPhoneButton) View.VISIBLE else View.GONE
        if (showPhoneButton) {
            val button = view.findViewById<AlphaButton>(ViewIds.phoneButton)
            disposables.addDisposable(button.clicks().subscribe { onPhoneButtonClicked(it) })
        }
    }

    private fun onPhoneButtonClicked(@Suppress("UNUSED_PARAMETER") unit: Unit) {
        this.navigationEventHandler.openGetStarted(router)
    }

    private fun setupEmailField(v: View) {
        // Hook up the login button
        disposables.addDisposable(v.findViewById<LoadingButton>(ViewIds.loginButton).button?.clicks()?.subscribe { onSubmitFromButton(it) })

        v.findViewById<TextInputEditText>(ViewIds.emailEditText)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Any edit clears the error, and the clear button hides when the text is empty or
                // whitespace only, such as three spaces.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    clearEmailError()
                    v.findViewById<ImageView>(ViewIds.clearButton).visibility = if (s.isNullOrBlank()) View.INVISIBLE else View.VISIBLE
                }
            })
        v.findViewById<ImageView>(ViewIds.clearButton).setOnClickListener { clearEmailText(v, it) }
    }

    private fun onSubmitFromButton(@Suppress("UNUSED_PARAMETER") unit: Unit) {
        submitEmail()
    }

    private fun clearEmailText(v: View, @Suppress("UNUSED_PARAMETER") clicked: View) {
        v.findViewById<TextInputEditText>(ViewIds.emailEditText).text?.clear()
    }

    // clear any email errors
    fun clearEmailError() {
        view?.findViewById<TextInputLayout>(ViewIds.emailInputLayout)?.error = null
    }

    // submit the email address to the server
    fun submitEmail() {
        // Reads the field at submit time; the login button, the IME next action and the Enter key
        // all arrive here.
        val email = view?.findViewById<TextInputEditText>(ViewIds.emailEditText)?.text.toString()
        val isValid = CurrencyFormatter.isValidEmail(email)

        // Check if this is a valid input
        if (isValid) {
            clearEmailError()

            // The keyboard is hidden only while the controller has an activity.
            activity?.let {
                view?.findViewById<TextInputEditText>(ViewIds.emailEditText)?.let {
                    v -> v.hideKeyboard()
                }
            }

            // Each submit observes a new LiveData; LOADING emissions map to false, so only a
            // SUCCESS emission, mapped to true, triggers navigation.
            viewModel.requestEmailLogin(email).observe(this, Observer { result -> this.onEmailLoginResult(email, result) })
        } else {
            // focus back to input view
            activity?.let {
                view?.findViewById<TextInputEditText>(ViewIds.emailEditText)?.showKeyboard()
            }
            // postValue delivers INPUT later on the main thread, where onViewStateChanged sets the
            // error text.
            this.viewModel.viewState.postValue(ViewState.INPUT)
        }
    }

    private fun onEmailLoginResult(email: String, result: Boolean?) {
        // Null or false results, from loading or errors, do nothing here; errors reach the UI
        // through viewState instead.
        if (result == true) {
            analytics.logEvent("login_type_email")
            viewModel.saveEmail(email)
            this.navigationEventHandler.openEmailLogin(router, email)
        }
    }

    // bind loading state (LoadingButton) to view model status
    private fun bindLoadingState(view: View, loading: Boolean?) {
        view.findViewById<LoadingButton>(ViewIds.loginButton).setLoading(loading ?: false)
    }

    // TextView.OnEditorActionListener callback for the software keyboard's "next" action
    private fun onEditorAction(view: TextView, actionId: Int, @Suppress("UNUSED_PARAMETER") event: KeyEvent?): Boolean {
        // Returning true consumes the action; any other action id is left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            submitEmail()
            return true
        }

        return false
    }

    private fun onKeyAction(@Suppress("UNUSED_PARAMETER") view: View, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Only ACTION_UP submits, so one Enter press, which sends a down and an up event,
            // submits once; the down event is not consumed.
            if (event?.action == KeyEvent.ACTION_UP) {
                submitEmail()
                return true
            }
        }
        return false
    }

    companion object ArgsFactory {
        private const val FB_AVAILABLE = "fbAvailable"
        private const val SHOWING_FB_ALERT = "showingFBalert"

        fun create(fbAvailable: Boolean): EmailEntryController {
            return EmailEntryController(Bundle().also {
                // Both flags are written so a fresh controller starts with the alert wanted and
                // not yet shown.
                it.putBoolean(FB_AVAILABLE, fbAvailable)
                it.putBoolean(SHOWING_FB_ALERT, false)
            })
        }
    }
}
