package app.auth

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.parkgenius.ParkGenius.R

import io.parking.core.data.reObserve
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.UnknownErrorException
import io.parking.core.data.auth.WrongCredentialException
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.codeentry.CodeField

import app.auth.ConfirmationViewModel.ConfirmationResult
import androidx.core.widget.doOnTextChanged
import com.jakewharton.rxbinding2.view.clicks
import extensions.addDisposable
import extensions.hideKeyboard
import overlay.ConfigItem
import overlay.LoadingOverlay
import tracking.ScreenTracker
import login.AuthNavigator
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.dialog.OptionsBottomSheetFragment
import app.ui.dialog.OptionsBottomSheetFragment.Option
import app.ui.dialog.OptionsViewModel
import pin.ui.PinViewModel.PinMode
import javax.inject.Inject

/**
 * This fragment prompts the user to enter the code sent to their
 * phone number or email and verifies it
 */
class EnterCodeFragment(args: Bundle) : PaymentScreenController(args) {
  // This analytics screen name
  override fun getScreenName() = "login_code_entry"

  // The view model
  @Inject
  lateinit var viewModel: ConfirmationViewModel
  private lateinit var bottomSheetOptionsListViewModel: OptionsViewModel

  // The handler for navigation events
  @Inject
  lateinit var navigationEventHandler: AuthNavigator

  private val smsOptions = arrayListOf(
      Option(R.drawable.ic_message, R.string.resend_text),
      Option(R.drawable.ic_update, R.string.change_phone_number),
      Option(R.drawable.ic_call, R.string.call_me)
  )

  private val emailOptions = arrayListOf(
      Option(R.drawable.ic_message, R.string.resend_email),
      Option(R.drawable.ic_update, R.string.change_email)
  )

  /**
   * Observers are kept as fields so every registration passes the same instance instead of
   * creating a new lambda each time.
   */
  private val readyObserver = Observer<Boolean> { onReadyChanged(it) }
  private val errorObserver = Observer<CredentialException?> { showError(it) }
  private val resendObserver = Observer<Status> { handleResendStatus(it) }
  private val callObserver = Observer<Status> { handleCallStatus(it) }
  private val optionsObserver = Observer<Int> { handleOptionClick(it) }
  private val loadingObserver = Observer<Boolean> { loading -> view?.let { setVerifyLoading(it, loading) } }
  // The mirror of the typed code, set again on each focus change in place of the earlier one.
  private var codeWatcher: TextWatcher? = null

  companion object {
    /**
     * Create a new EnterCodeFragment
     *
     * @param value The phone number or email entered by the user
     * @param iso The country ISO code
     * @param authMethod Either PHONE or EMAIL
     */
    fun newInstance(value: String, iso: String?, authMethod: AuthService.Method) : EnterCodeFragment {
      // These keys must match those read back in initServices. "iso" may be null; "value" and
      // "authMethod" are required there.
      val args = Bundle()
      args.putString("value", value)
      args.putString("iso", iso)
      args.putSerializable("authMethod", authMethod)
      return EnterCodeFragment(args)
    }
  }

  // Loads initial UI
  override fun onViewCreated(view: View) {
    super.onViewCreated(view)

    val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
    bindToolbar(toolbar)

    // Set the instruction message
    val instructions = view.findViewById<TextView>(ViewIds.instructions)
    instructions.text = activity?.getString(R.string.mfa_enter_instructions, formattedDestination())

    // Set the button text
    val sourceName = if (viewModel.method == AuthService.Method.EMAIL) {
      activity?.getString(R.string.email)
    } else {
      activity?.getString(R.string.sms_short)
    }
    val noCodeButton = view.findViewById<AlphaButton>(ViewIds.mfaButton)
    noCodeButton.text = activity?.getString(R.string.mfa_didnt_receive, sourceName)
    disposables.addDisposable(noCodeButton.clicks().subscribe { showMfaOptions(it) })

    // Observe input changes on the code field
    val codeField = view.findViewById<CodeField>(ViewIds.codeField)
    disposables.addDisposable(codeField.textChanges()
                  .subscribe { onCodeEntered(it) })

    // verify automatically once the input is valid
    viewModel.valid.reObserve(this, readyObserver)

    // Observe taps on the verify button
    val verify = view.findViewById<LoadingButton>(ViewIds.verifyButton).button
    disposables.addDisposable(verify?.clicks()?.subscribe { onVerifyClick(it) })

    // Observe the loading state of the "verify" button
    viewModel.loading.reObserve(this, loadingObserver)

    val loadingButton = view.findViewById<LoadingButton>(ViewIds.verifyButton)
    loadingButton.setButtonText(activity?.getString(R.string.button_text_verify))

    // observe credential errors
    viewModel.credentialError.reObserve(this, errorObserver)

    bottomSheetOptionsListViewModel.options.observe(this, optionsObserver)

    view.findViewById<EditText>(ViewIds.codeInput)
        .setOnEditorActionListener { textView, actionId, keyEvent ->
          return@setOnEditorActionListener this.onEditorAction(textView, actionId, keyEvent)
        }

    view.findViewById<EditText>(ViewIds.codeInput)
        .setOnFocusChangeListener { view1, focus -> this.onFocusChange(view1, focus) }
  }

  override fun initServices() {
    super.initServices()

    ScreenTracker.track(this)
    // Throws if "authMethod" is missing, because a null cannot be cast to the non-null Method
    // type.
    val method = args.getSerializable("authMethod") as AuthService.Method
    val value = args.getString("value") ?: throw IllegalArgumentException("Value should not be null")
    viewModel.setMethodAndSource(method, value, args.getString("iso"))

    // Scoped to the host activity rather than this fragment, so the bottom sheet shown from
    // showMfaOptions and this screen get the same OptionsViewModel, which is how option taps reach
    // handleOptionClick. This throws when no activity is attached. onViewCreated reads both view
    // models, so this must be set before it runs.
    bottomSheetOptionsListViewModel = activity?.let { ViewModelProvider(it as FragmentActivity).get(OptionsViewModel::class.java) } ?: throw Exception("Invalid Activity")
  }

  // Handle when an option is selected
  private fun handleOptionClick(data: Int?) {
    // data is the string resource id of the tapped Option label. Both resend options share one
    // request, and both change options go back to the input screen. Null or unknown ids are
    // ignored.
    when(data) {
      R.string.resend_text -> {
        analytics.logEvent("login_resend_sms")
        observeResend()
      }
      R.string.change_phone_number -> {
        analytics.logEvent("login_change_phone")
        navigationEventHandler.goBack(router)
      }
      R.string.call_me -> {
        analytics.logEvent("login_call_me")
        observeCall()
      }
      R.string.resend_email -> {
        analytics.logEvent("login_resend_email")
        observeResend()
      }
      R.string.change_email -> {
        analytics.logEvent("login_change_email")
        navigationEventHandler.goBack(router)
      }
    }
  }

  // Call the user with the code
  private fun observeCall() {
    viewModel.requestVoiceCode().reObserve(this, callObserver)
  }

  // Handle call status change events
  private fun handleCallStatus(status: Status?) {
    when(status) {
      Status.SUCCESS -> {
        // Falls back to an empty message when detached, and the overlay is only shown while an
        // activity is present.
        val message = activity?.getString(R.string.call_initiated, formattedDestination()) ?: ""
        val config = ConfigItem.fromMessage(message)
        activity?.let { LoadingOverlay(it).withConfigs(config).show() }
      }
      Status.ERROR -> showServerError()
      else -> {}
    }
  }

  // Verify the user's code, observing state changes
  private fun observeVerification() {
    // Called from three places: the ready state, the verify button and the keyboard Done action.
    // Each call asks the view model for a new confirmation.
    viewModel.confirm()
        .observe(this, Observer { result -> this.handleVerification(result) })
  }

  // Handle the result from a verification request
  private fun handleVerification(result: ConfirmationResult?) {
    // A null result and any type other than EXISTING or NEW cause no navigation.
    result?.let {
      when(it.type) {
        ConfirmationResult.ResultType.EXISTING -> {
          navigationEventHandler.openPinEntry(router, viewModel.method, viewModel.source, it.token, mode = PinMode.Enter)
        }
        ConfirmationResult.ResultType.NEW -> {
          navigationEventHandler.openPinEntry(router, viewModel.method, viewModel.source, it.token, mode = PinMode.Create)
        }
        else -> {}
      }
    }
  }

  // Show an error message
  private fun showError(error: CredentialException?) {
    showCredentialError(error)
  }

  // Get the formatted destination address/number
  private fun formattedDestination(): String {
    // Formatting is applied only to phone numbers with a known dialCode, which formatNumber takes
    // as its default country ISO. Separators are stripped first, so "(555) 010-0100" becomes
    // "5550100100". Emails and phones without a dialCode are shown as typed.
    return if (viewModel.method == AuthService.Method.PHONE && viewModel.dialCode != null) {
      val input = PhoneNumberUtils.stripSeparators(viewModel.source)
      PhoneNumberUtils.formatNumber(input, viewModel.dialCode)
    } else {
      viewModel.source
    }
  }

  /**
   * Runs on every focus change, whether focus is gained or lost. Digits are masked by the numeric
   * password input type.
   */
  private fun resetCodeField() {

    // Clear and prepare the code field
    view?.findViewById<EditText>(ViewIds.codeInput)?.text?.clear()
    // numeric password input
    view?.findViewById<EditText>(ViewIds.codeInput)?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    view?.findViewById<EditText>(ViewIds.codeInput)?.let { it.hideKeyboard() }
    view?.findViewById<EditText>(ViewIds.codeInput)?.text?.length?.let {
      view?.findViewById<EditText>(ViewIds.codeInput)?.setSelection(
        it
      )
    }
    // mirror the typed text into the code entry field
    view?.findViewById<EditText>(ViewIds.codeInput)?.let {
      // The EditText holds the real input and CodeField only displays it. Blank text resets the
      // display instead of showing an empty code.
      it.removeTextChangedListener(codeWatcher)
      codeWatcher = it.doOnTextChanged { text, _, _, _ ->
        if (!text.isNullOrBlank()) {
          view?.findViewById<CodeField>(ViewIds.codeField)?.setCode(text.toString())
        } else {
          view?.findViewById<CodeField>(ViewIds.codeField)?.reset()
        }
      }
    }
  }

  // show/hide the loading indicator on the confirm button
  private fun setVerifyLoading(view: View, loading: Boolean?) {
    // A null loading value is treated as not loading.
    view.findViewById<LoadingButton>(ViewIds.verifyButton).setLoading(loading ?: false)
  }

  // configure options for MFA
  private fun showMfaOptions(unit: Unit) {
    if (viewModel.method == AuthService.Method.EMAIL) {
      analytics.logEvent("login_no_email")
    } else {
      analytics.logEvent("login_no_sms")
    }
    // Throws if the fragment is detached or the host is not an AppCompatActivity.
    val hostActivity = activity as AppCompatActivity
    // Any method other than EMAIL gets the SMS options, including the call option.
    val options = when(viewModel.method) {
      AuthService.Method.PHONE -> smsOptions
      AuthService.Method.EMAIL -> emailOptions
      else -> smsOptions
    }
    val dialogFrag = OptionsBottomSheetFragment.newInstance(options)
    val fm = hostActivity.supportFragmentManager
    dialogFrag.show(fm, "bottom sheet")
  }

  // A listener to observe changes to the ready state of the view model
  private fun onReadyChanged(isReady: Boolean?) {
    // Only a true value starts verification; false and null are ignored.
    if (isReady == true) {
      observeVerification()
    }
  }

  // Listen for keystrokes in the code field
  private fun onCodeEntered(code: String) {
    viewModel.onInputChanged(code)
  }

  // A listener to observe when the user taps the "verify" button
  private fun onVerifyClick(unit: Unit) {
    observeVerification()
  }

  // A listener to observe when the user taps the keyboard action button
  private fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
    // Only the Done action is consumed. Returning false for other actions leaves them to the
    // default editor handling.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      observeVerification()
      return true
    }
    return false
  }

  // A listener to observe focus changes of the code field
  private fun onFocusChange(view: View, focus: Boolean) {
    resetCodeField()
  }

  // Request a new code
  private fun observeResend() {
    viewModel.resendCode().reObserve(this, resendObserver)
  }

  // Handle resend status change events
  private fun handleResendStatus(status: Status?) {
    when(status) {
      Status.SUCCESS -> {
        val message = activity?.getString(R.string.code_sent, formattedDestination()) ?: ""
        val config = ConfigItem.fromMessage(message)
        activity?.let { LoadingOverlay(it).withConfigs(config).show() }
      }
      Status.ERROR -> showServerError()
      else -> {}
    }
  }

  // Report a credential error
  private fun showCredentialError(error: CredentialException?) {
    // A wrong code or a wrong-length code shows an inline message, clears both the display and the
    // input, and marks the field as in error.
    if (error is WrongCredentialException) {
      analytics.logEvent("login_incorrect_code", null)

      view?.findViewById<TextView>(ViewIds.errorText)?.text =
          activity?.getString(R.string.error_invalid_code)
      view?.findViewById<TextView>(ViewIds.errorText)?.visibility = View.VISIBLE
      view?.findViewById<CodeField>(ViewIds.codeField)?.reset()
      view?.findViewById<EditText>(ViewIds.codeInput)?.text?.clear()

      view?.findViewById<CodeField>(ViewIds.codeField)?.setError(true)
    } else if (error is InvalidInputException) {
      view?.findViewById<TextView>(ViewIds.errorText)?.text = activity?.getString(
          R.string.invalid_code, error.desiredLength)
      view?.findViewById<TextView>(ViewIds.errorText)?.visibility = View.VISIBLE
      view?.findViewById<CodeField>(ViewIds.codeField)?.reset()
      view?.findViewById<EditText>(ViewIds.codeInput)?.text?.clear()
      view?.findViewById<CodeField>(ViewIds.codeField)?.setError(true)
    } else if (error is UnknownErrorException) {
      // Unknown errors use the generic server error, so any inline error is hidden.
      showServerError()
      view?.findViewById<TextView>(ViewIds.errorText)?.visibility = View.GONE
      view?.findViewById<CodeField>(ViewIds.codeField)?.setError(false)
    } else if (error == null) {
      view?.findViewById<TextView>(ViewIds.errorText)?.visibility = View.GONE
      view?.findViewById<CodeField>(ViewIds.codeField)?.setError(false)
    }
  }

  // Inflate the UI
  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    // attachToRoot is false, so the view is returned without being added to container here.
    return inflater.inflate(R.layout.view_enter_code, container, false)
  }
}
