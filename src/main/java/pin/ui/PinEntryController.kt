/*
 * Drives a PIN screen through the view model's modes: Enter logs in, Create leads to
 * ConfirmRegister, and Reset leads to ConfirmReset. Typing goes into a hidden EditText whose text
 * is mirrored into a CodeField, and the CodeField's code changes feed the view model's setPin. The
 * button and the keyboard's Done action set the validated flag and call submitPin, which branches
 * on the current mode. LiveData from the view model (mode, error, inputValidated, authenticated,
 * loading) redraws the screen. After authentication, the screen either navigates directly or first
 * checks for unaccepted terms. The bundle written by newInstance supplies every argument the
 * constructor reads back.
 */
package pin.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.config.AppConfig
import app.ui.PaymentScreenController
import androidx.core.widget.doOnTextChanged
import extensions.addDisposable
import extensions.showKeyboard
import extensions.throttledClicks
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.MismatchedInputException
import io.parking.core.data.auth.WrongCredentialException
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.codeentry.CodeField
import login.AuthNavigator
import pin.ui.PinViewModel.PinMode
import pin.ui.PinViewModel.PinMode.ConfirmRegister
import pin.ui.PinViewModel.PinMode.ConfirmReset
import pin.ui.PinViewModel.PinMode.Create
import pin.ui.PinViewModel.PinMode.Enter
import pin.ui.PinViewModel.PinMode.Reset
import terms.accept.TermsViewModel
import tracking.ScreenTracker
import javax.inject.Inject

/**
 * Expects a bundle built by newInstance, since the properties below read its keys as soon as the
 * controller is constructed.
 */
class PinEntryController(bundle: Bundle) : PaymentScreenController(bundle) {

    /**
     * The same screen name is reported in every mode.
     */
    override fun getScreenName(): String {
        return "login_enter_pin"
    }

    @Inject
    lateinit var viewModel: PinViewModel
    @Inject
    lateinit var termsViewModel: TermsViewModel
    // The mirror of the hidden field, set again on each focus change in place of the earlier one.
    private var pinWatcher: TextWatcher? = null
    /**
     * This non-null cast throws if the "method" key is missing or holds another type.
     */
    private val method: Method = args.getSerializable("method") as Method
    /**
     * A missing "value" fails construction at once rather than at submit time.
     */
    private var value: String =
        args.getString("value") ?: throw IllegalArgumentException("Value should not be null")
    /**
     * newInstance stores "" in place of null, so a controller built through it never sees null
     * here. The value is passed unchanged to login and both confirm calls.
     */
    private var tempPassword: String? = args.getString("tempPassword")
    /**
     * getBoolean defaults to false when the key is absent. When this is true, the reset button
     * shows the account error dialog instead of the reset dialog.
     */
    private var fromAutoLogin: Boolean = args.getBoolean("fromAutoLogin")
    /**
     * Turns the unaccepted-terms result into the loading flag and navigation. LOADING only turns
     * the spinner on; ERROR stops it and still opens the main screen.
     */
    private val termsObserver = Observer<Resource<List<TermsAndConditions>>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                viewModel.loading.postValue(false)
                val unaccepted = resource.data
                if (unaccepted != null) {
                    // This branch navigates only if storing the documents fails or is cancelled.
                    // On success the completion handler does nothing.
                    termsViewModel.insertUnacceptedDocuments(unaccepted)
                        .invokeOnCompletion { failure ->
                            if (failure != null) navigationEventHandler.openMain(router)
                        }
                } else {
                    // A success with no data means there is nothing to accept, so the user goes
                    // straight to the main screen.
                    navigationEventHandler.openMain(router)
                }
            }

            Status.ERROR -> {
                viewModel.loading.postValue(false)
                navigationEventHandler.openMain(router)
            }

            Status.LOADING -> viewModel.loading.postValue(true)
        }
    }
    @Inject
    lateinit var navigationEventHandler: AuthNavigator
    @Inject
    lateinit var preferences: AppConfig

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        bindToolbar(view.findViewById<Toolbar>(R.id.toolbar), showBackButton = true)
        // The mode arrives as an ordinal written by newInstance. Reordering the PinMode constants
        // changes which mode an index maps to, and an index out of range throws.
        viewModel.mode.value = PinMode.values()[args.getInt("MODE")]
        // LiveData delivers the value just set as soon as the observer becomes active, so
        // applyMode also runs for the starting mode, not only for later changes.
        viewModel.mode.observe(this, { mode -> onModeChanged(view, mode) })
        viewModel.error.observe(this, Observer { onErrorChanged(it) })
        viewModel.inputValidated.observe(this, Observer { onInputValidated(it) })
        viewModel.authenticated.observe(this, Observer { onAuthenticatedChanged(it) })
        // Each code the CodeField reports becomes the view model's current PIN.
        disposables.addDisposable(
            view.findViewById<CodeField>(R.id.codeField)
                .codeChanges()
                .subscribe { onPinChanged(it) }
        )
        // Throttling keeps rapid taps from starting several submits.
        disposables.addDisposable(
            view.findViewById<LoadingButton>(R.id.button)
                .button?.throttledClicks()
                ?.subscribe { onSubmitClicked(it) }
        )
        viewModel.loading.observe(this, Observer { onLoadingChanged(view, it) })
        // The hidden field's Done key submits the same way the button does.
        view.findViewById<EditText>(R.id.pin).setOnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }
        // Any focus change, gained or lost, reconfigures the field and replaces its watcher.
        view.findViewById<EditText>(R.id.pin).setOnFocusChangeListener { v, hasFocus ->
            onPinFocusChanged(v, hasFocus)
        }
    }

    private fun onModeChanged(view: View, mode: PinMode) {
        applyMode(view, mode)
    }

    @SuppressLint("CheckResult")
    private fun applyMode(view: View, mode: PinMode) {
        // Both fields are emptied on every mode switch, so after Create the ConfirmRegister step
        // starts blank. Clearing the EditText also clears the CodeField through the watcher.
        view.findViewById<CodeField>(R.id.codeField).clear()
        view.findViewById<EditText>(R.id.pin).text.clear()

        when (mode) {
            Enter -> {
                view.findViewById<TextView>(R.id.instructions).text =
                    activity?.getString(R.string.enter_pin_instruction)
                view.findViewById<TextView>(R.id.screenTitleTextView).text =
                    activity?.getString(R.string.login)
                view.findViewById<LoadingButton>(R.id.button).setButtonText(
                    activity?.getString(R.string.button_login)
                )
                view.findViewById<AlphaButton>(R.id.resetButton).visibility = View.VISIBLE
                view.findViewById<AlphaButton>(R.id.resetButton).text =
                    activity?.resources?.getString(R.string.reset_pin)
                // A new reset-click subscription is added each time Enter mode is applied.
                disposables.addDisposable(view.findViewById<AlphaButton>(R.id.resetButton).throttledClicks()
                    .subscribe { onResetPinClicked(it) })
            }
            // Create keeps whatever title and instructions the layout or a previous mode left.
            Create -> {
                view.findViewById<LoadingButton>(R.id.button).setButtonText(
                    activity?.getString(R.string.button_text_continue)
                )
                view.findViewById<AlphaButton>(R.id.resetButton).visibility = View.INVISIBLE
            }
            ConfirmRegister, ConfirmReset -> {
                view.findViewById<TextView>(R.id.screenTitleTextView).text =
                    activity?.getString(R.string.page_title_confirm_pin)
                view.findViewById<TextView>(R.id.instructions).text =
                    activity?.getString(R.string.confirm_pin_instructions)
                view.findViewById<LoadingButton>(R.id.button).setButtonText(
                    activity?.getString(R.string.confirm)
                )
                view.findViewById<AlphaButton>(R.id.resetButton).visibility = View.INVISIBLE
            }
            Reset -> {
                view.findViewById<TextView>(R.id.instructions).text =
                    activity?.getString(R.string.reset_pin_instruction)
                view.findViewById<TextView>(R.id.screenTitleTextView).text =
                    activity?.getString(R.string.reset_pin)
                view.findViewById<LoadingButton>(R.id.button).setButtonText(
                    activity?.getString(R.string.reset_pin)
                )
                // Clears any inline error left from a failed login before the reset flow starts.
                showError(null)
                view.findViewById<AlphaButton>(R.id.resetButton).visibility = View.INVISIBLE
            }
        }
    }

    private fun onResetPinClicked(r: Unit) {
        if (fromAutoLogin) {
            showAccountErrorDialog()
        } else {
            analytics.logEvent("login_reset_pin")
            // The dialog's Continue button switches the screen into Reset mode, and Cancel closes
            // it with no change.
            val builder = AlertDialog.Builder(activity)
            builder.setPositiveButton(
                R.string.button_text_continue,
                this::onResetConfirmed
            )
                .setNegativeButton(R.string.cancel, this::onResetCancelled)
            builder.setView(View.inflate(activity as Context, R.layout.view_pin_reset_dialog, null))
                .create().show()
        }
    }

    private fun onResetConfirmed(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // postValue delivers the change on the main thread later, and the mode observer then calls
        // applyMode.
        viewModel.mode.postValue(Reset)
    }

    private fun onResetCancelled(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    /**
     * Makes the hidden field a numeric password input, shows the keyboard and puts the caret after
     * any existing text. It then installs the watcher that copies the text into the CodeField.
     */
    private fun configurePinField() {
        view?.findViewById<EditText>(R.id.pin)?.inputType =
            InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
        view?.findViewById<EditText>(R.id.pin)?.let { it.showKeyboard() }
        view?.findViewById<EditText>(R.id.pin)?.text?.length?.let {
            view?.findViewById<EditText>(R.id.pin)?.setSelection(it)
        }
        // Removing the previous watcher first keeps exactly one mirror attached. On the first call
        // pinWatcher is null.
        view?.findViewById<EditText>(R.id.pin)?.removeTextChangedListener(pinWatcher)
        pinWatcher = view?.findViewById<EditText>(R.id.pin)?.doOnTextChanged { s, start, before, count ->
            if (s == null || s.isBlank()) {
                view?.findViewById<CodeField>(R.id.codeField)?.clear()
            } else {
                view?.findViewById<CodeField>(R.id.codeField)?.setCode(s.toString())
            }
        }
    }

    private fun onErrorChanged(e: Exception?) {
        showError(e)
    }

    private fun onInputValidated(validated: Boolean) {
        // Only a true flag acts. Enter, Create and ConfirmRegister submit automatically, while
        // Reset and ConfirmReset wait for the button or Done.
        if (!validated) return

        when (viewModel.mode.value) {
            Enter, Create, ConfirmRegister -> submitPin()
            else -> {
            }
        }
    }

    private fun onAuthenticatedChanged(authenticated: Boolean) {
        when {
            // With profile setup during onboarding enabled, an existing user logging in (Enter)
            // goes to the main screen, and any other mode goes to profile setup. A false value
            // matches no branch and does nothing.
            authenticated && preferences.isSetupProfileScreenDuringOnboarding() -> {

                if (viewModel.mode.value == Enter)
                    navigationEventHandler.openMain(router)
                else
                    navigationEventHandler.openProfileSetup(router)
            }

            authenticated -> {
                // reObserve attaches termsObserver to unaccepted documents, so navigation waits
                // for the terms result.
                reObserve(termsViewModel.unacceptedDocuments, this, termsObserver)
            }
        }
    }

    private fun onPinChanged(s: String) {
        viewModel.setPin(s)
    }

    private fun onSubmitClicked(r: Unit) {
        // The flag is read back right after it is set, so submission happens only if the view
        // model leaves it true.
        viewModel.setInputValidated(true)

        if (viewModel.inputValidated.value == true) {
            submitPin()
        }
    }

    private fun onLoadingChanged(view: View, loading: Boolean?) {
        // A null loading value counts as not loading.
        view.findViewById<LoadingButton>(R.id.button).setLoading(loading ?: false)
    }

    /**
     * Returning true consumes Done. Every other action returns false so the default editor
     * handling still runs.
     */
    private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            viewModel.setInputValidated(true)

            if (viewModel.inputValidated.value == true) {
                submitPin()
            }

            return true
        }

        return false
    }

    private fun onPinFocusChanged(view: View, hasFocus: Boolean) {
        configurePinField()
    }

    /**
     * The three input exceptions mark the CodeField as erroneous, show a message and clear the
     * hidden field, which clears the code through the watcher. A null error hides the message and
     * removes the error mark.
     */
    private fun showError(e: Exception?) {
        when (e) {
            is WrongCredentialException -> {
                view?.findViewById<CodeField>(R.id.codeField)?.error = true
                view?.findViewById<TextView>(R.id.error)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.error)?.text =
                    activity?.getString(R.string.wrong_pin)
                view?.findViewById<EditText>(R.id.pin)?.text?.clear()
            }
            is InvalidInputException -> {
                view?.findViewById<CodeField>(R.id.codeField)?.error = true
                view?.findViewById<TextView>(R.id.error)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.error)?.text =
                    activity?.getString(R.string.invalid_pin, e.desiredLength)
                view?.findViewById<EditText>(R.id.pin)?.text?.clear()
            }
            is MismatchedInputException -> {
                view?.findViewById<CodeField>(R.id.codeField)?.error = true
                view?.findViewById<TextView>(R.id.error)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.error)?.text =
                    activity?.getString(R.string.pin_match_error)
                view?.findViewById<EditText>(R.id.pin)?.text?.clear()
            }
            null -> {
                view?.findViewById<CodeField>(R.id.codeField)?.error = false
                view?.findViewById<TextView>(R.id.error)?.visibility = View.GONE
            }
            else -> {
                // The match is on the exact message text. Any other wording falls to the generic
                // server-error branch, which also clears the entry.
                if (e.message == "Failed to retrieve account information for parker") {
                    showErrorMessage(R.string.verfied_parker_token_invalid)
                    registerRouterListener()
                } else {
                    view?.findViewById<CodeField>(R.id.codeField)?.error = false
                    view?.findViewById<TextView>(R.id.error)?.visibility = View.GONE
                    view?.findViewById<EditText>(R.id.pin)?.text?.clear()
                    showServerError()
                }
            }
        }
    }

    private fun showAccountErrorDialog() {
        // No dialog is shown if the controller has no activity.
        activity?.let { context ->
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.error_account_authentication)
                .setPositiveButton(R.string.ok, this::onAccountErrorConfirmed)
                .setNegativeButton(R.string.cancel, this::onAccountErrorCancelled)
            builder.create().show()
        }
    }

    private fun onAccountErrorConfirmed(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // The way out of the account error depends on how the user identified: email opens
        // the email entry, phone opens the get-started screen, voice goes back.
        when (method) {
            // The shown Method values are handled explicitly, and any other value just closes the
            // dialog.
            Method.EMAIL -> navigationEventHandler.openEmailEntry(router)
            Method.PHONE -> navigationEventHandler.openGetStarted(router)
            Method.VOICE -> navigationEventHandler.goBack(router)
            else -> Unit
        }
    }

    private fun onAccountErrorCancelled(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    /**
     * Submission depends on the mode. Enter logs in, while Create and Reset move to their confirm
     * step. Only the two confirm modes send the PIN for registration or reset, using the method,
     * value and tempPassword from the arguments.
     */
    private fun submitPin() {
        when (viewModel.mode.value) {
            Enter -> {
                analytics.logEvent("login_pin_login")
                viewModel.login(method, value, tempPassword)
                // Confirm-PIN state from a previous flow is cleared once a login starts.
                viewModel.setConfirmPin(null)
            }
            Create -> {
                // Moving to the confirm step clears both fields through applyMode, so the user
                // types the PIN a second time.
                viewModel.mode.postValue(ConfirmRegister)
                // Passes the view model's current confirmPin value back through setConfirmPin
                // before the confirm step begins.
                viewModel.setConfirmPin(viewModel.confirmPin.value)
            }
            ConfirmRegister -> {
                viewModel.confirmRegister(method, value, tempPassword)
            }
            Reset -> {
                viewModel.mode.postValue(ConfirmReset)
                viewModel.setConfirmPin(viewModel.confirmPin.value)
            }
            ConfirmReset -> {
                viewModel.confirmReset(method, value, tempPassword)
            }
            else -> Unit
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_pin_entry, container, false)
    }

    companion object {

        /**
         * Writes exactly the keys the constructor reads: "method", "value", "tempPassword",
         * "fromAutoLogin" and "MODE".
         */
        fun newInstance(method: Method, value: String, tempPassword: String?, fromAutoLogin: Boolean, mode: PinMode): PinEntryController {
            val args = Bundle()
            args.putSerializable("method", method)
            args.putString("value", value)
            // A null tempPassword is stored as an empty string.
            args.putString("tempPassword", tempPassword ?: "")
            args.putBoolean("fromAutoLogin", fromAutoLogin)
            // Storing the ordinal ties the saved bundle to the current declaration order of
            // PinMode.
            args.putInt("MODE", mode.ordinal)
            return PinEntryController(args)
        }
    }
}
