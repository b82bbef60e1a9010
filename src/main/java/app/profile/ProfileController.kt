/*
 * Shows and edits the signed-in user's profile (first and last name, phone, email) in one of two
 * modes, picked by a boolean in args: onboarding setup or the regular profile screen. onAttach
 * reads the mode, sets up the header and subscribes observers to the view model's LiveData: user,
 * saving state and errors, plus terms documents and cards in onboarding only. It then wires the
 * click, key and text listeners. A save runs saveProfile, then validation (onboarding only), then
 * phone formatting on a background thread, then the email check on the UI thread, then updateUser,
 * and finally profileSavedObserver, which toasts and, in onboarding, navigates by whether cards
 * exist. Account deletion, the sign-out dialog and back navigation in onboarding all end in
 * signOutAndNavigate.
 */
package app.profile

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import app.ui.PaymentScreenController
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.parkgenius.ParkGenius.R
import app.country.select.CountryListController
import extensions.addDisposable
import extensions.hide
import extensions.show
import extensions.sanitize
import extensions.throttledClicks
import extensions.withTransition
import helpers.flagDrawable
import helpers.isValidEmail
import helpers.linkify
import documents.SearchController
import images.styleCountryImage
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import io.parking.core.data.user.UserType
import io.parking.core.data.user.userType
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText
import javax.inject.Inject
import kotlin.concurrent.thread
import navigation.ScreenNavigator
import login.AuthNavigator
import terms.accept.TermsViewModel
import toast.ToastPresenter
import toast.ToastSurface
import tracking.ScreenTracker

/**
 * Bundle key for the mode flag. Every check reads it with args.getBoolean, which gives false when
 * the key is absent, so the no-arg constructor behaves as the regular profile mode everywhere
 * except handleUser.
 */
private const val SETUP_PROFILE_SCREEN_DURING_ONBOARDING = "SETUP_PROFILE_SCREEN_DURING_ONBOARDING"
/**
 * The keys FIRST_NAME through EMAIL_ADDRESS carry the four field texts through onSaveInstanceState
 * and onRestoreInstanceState.
 */
private const val FIRST_NAME = "FIRST_NAME"
private const val LAST_NAME = "LAST_NAME"
private const val PHONE_NUMBER = "PHONE_NUMBER"
private const val EMAIL_ADDRESS = "EMAIL_ADDRESS"

class ProfileController : PaymentScreenController, CountryListController.CountrySelectedListener {

    /**
     * The no-arg constructor leaves args empty. handleUser fills the fields when args is empty or
     * the flag is true, so newInstance(false), whose bundle holds false, leaves the fields
     * unfilled.
     */
    constructor() : super()
    constructor(args: Bundle): super(args)

    companion object {
        // Builds the only args bundle this class creates. It holds just the mode flag.
        fun newInstance(setupProfileScreenDuringOnboarding: Boolean): ProfileController {
            val bundle = Bundle().apply {
                putBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING, setupProfileScreenDuringOnboarding)
            }
            return ProfileController(bundle)
        }
    }


    private val screenName = "profile"

    /**
     * Assigned in onAttach before setupListeners runs, so onCountryClick, which reads it, always
     * finds a value. onCountrySelected replaces it.
     */
    private lateinit var currentCountryISO: String
    /**
     * Injected fields. onAttach reads viewModel, termsViewModel and the navigators, so they must
     * be set before the view attaches.
     */
    @Inject
    lateinit var viewModel: ProfileViewModel
    @Inject
    lateinit var termsViewModel: TermsViewModel

    @Inject
    lateinit var mainNavigationHandler: ScreenNavigator
    @Inject
    lateinit var onBoardingNavigationEventHandler: AuthNavigator

    /**
     * Observers are kept as fields so each attach hands the same Observer instance to reObserve.
     */
    private val userObserver = Observer<User> { user -> handleUser(user) }
    private val saveButtonObserver = Observer<Boolean> { loading -> setSaveButtonLoading(loading) }

    /**
     * Comparing with == true treats a null emission like false, so nothing happens.
     */
    private val profileSavedObserver = Observer<Boolean> { profileSaved ->
        if (profileSaved == true) {
            // With no activity, the toast, the keyboard hiding and the onboarding navigation are
            // all skipped.
            activity?.let { activity ->
                val profileSavedText = activity.resources.getString(R.string.profile_saved)
                val surface = ToastSurface.of(profileSavedText)
                ToastPresenter(activity).surface(surface).show()
                hideKeyboard()
                if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
                    // hasCards is set by paymentCardsObserver, which is observed only in
                    // onboarding. After a save, a user with cards goes on to the wallet onboarding
                    // and any other user goes to adding a card.
                    if (viewModel.hasCards()) {
                        onBoardingNavigationEventHandler.openWalletOnboarding(router, this, false)
                    } else {
                        onBoardingNavigationEventHandler.openAddCard(router)
                    }
                }
            }
        }
    }

    /**
     * Reads both names from the view at save time. If the view is gone they are null. The LiveData
     * from viewModel.updateUser drives profileSavedObserver.
     */
    private fun updateUser(phone: String?, email: String) {
        val firstName = view?.findViewById<EditText>(R.id.firstNameEditText)?.text?.sanitize()
        val lastName = view?.findViewById<EditText>(R.id.lastNameEditText)?.text?.sanitize()
        val userUpdates = UserService.UserUpdates(firstName, lastName, phone, email)

        viewModel.updateUser(userUpdates).reObserve(this, profileSavedObserver)
    }

    /**
     * Returns without effect when user or its userType is null. userType picks which identifier
     * field is locked: PHONE locks the phone field, EMAIL locks the email field, and any other
     * type locks neither.
     */
    private fun handleUser(user: User?) {
        user?.userType?.let { userType ->
            val view = view
            if (args.isEmpty || args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
                when (userType) {
                    UserType.PHONE -> configurePhoneField(user)
                    UserType.EMAIL -> configureEmailField(user)
                    else -> {
                    }
                }
                // The configure methods return on their own when the view is null. This check
                // guards only the text filling below.
                if (view != null) {
                    view.findViewById<EditText>(R.id.firstNameEditText)?.setText(user.firstName)
                    view.findViewById<EditText>(R.id.lastNameEditText)?.setText(user.lastName)
                    view.findViewById<EditText>(R.id.emailAddressEditText)?.setText(user.email)
                    val activity = activity
                    val userIdText = activity?.getString(R.string.user_id, user.id.toString())
                    view.findViewById<TextView>(R.id.userIdLabel)?.text = userIdText
                    val versionText = activity?.getString(R.string.version_name, "7.2.0")
                    view.findViewById<TextView>(R.id.versionNameLabel)?.text = versionText
                }
            }
        }
    }

    /**
     * Clears all four errors first, so a field the user has fixed loses its old message. It then
     * checks every field rather than stopping at the first failure. For example, a blank first
     * name and an empty phone give two errors and false. With no view it returns true.
     */
    private fun validateInputs(): Boolean {
        var inputsAreValid = true
        view?.let {
            // firstname, lastname, phone, email
            it.findViewById<TextInputLayout>(R.id.firstNameLayout).error = null
            it.findViewById<TextInputLayout>(R.id.lastNameLayout).error = null
            it.findViewById<TextInputLayout>(R.id.phoneNumberLayout).error = null
            it.findViewById<TextInputLayout>(R.id.emailAddressLayout).error = null

            val firstName = it.findViewById<TextInputEditText>(R.id.firstNameEditText).text
            // Null text is skipped, and only blank text fails. For example, "  " fails and "A"
            // passes.
            if (firstName != null && firstName.isBlank()) {
                it.findViewById<TextInputLayout>(R.id.firstNameLayout).error = getStringOrEmpty(R.string.first_name_required)
                inputsAreValid = false
            }

            val lastName = it.findViewById<TextInputEditText>(R.id.lastNameEditText).text
            if (lastName != null && lastName.isBlank()) {
                it.findViewById<TextInputLayout>(R.id.lastNameLayout).error = getStringOrEmpty(R.string.last_name_required)
                inputsAreValid = false
            }

            if (it.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText).isPhoneNumberEmpty()) {
                it.findViewById<TextInputLayout>(R.id.phoneNumberLayout).error = getStringOrEmpty(R.string.phone_number_required)
                inputsAreValid = false
            }

            val emailAddress = it.findViewById<TextInputEditText>(R.id.emailAddressEditText).text
            if (emailAddress != null && emailAddress.isBlank()) {
                it.findViewById<TextInputLayout>(R.id.emailAddressLayout).error = getStringOrEmpty(R.string.email_address_required)
                inputsAreValid = false
            }
        }
        return inputsAreValid
    }

    /**
     * Only a SUCCESS with non-null data updates hasCards. Loading and error keep the previous
     * value. A successful empty list sets false, so the next onboarding save opens add card.
     */
    private val paymentCardsObserver = Observer<Resource<List<Card>>> {
        when (it.status) {
            Status.SUCCESS -> {
                it.data?.let {
                    viewModel.setHasCards(it.isNotEmpty())
                }
            }
            else -> {
            }
        }
    }

    /**
     * Called on every phone text change, so the INVALID_INPUT error set by navigationErrorObserver
     * disappears as soon as the user edits the number.
     */
    private fun clearPhoneError() {
        view?.findViewById<TextInputLayout>(R.id.phoneNumberLayout)?.error = null
    }

    /**
     * Only a non-empty list replaces documentList. Null or empty data keeps what it held, and the
     * privacy link looks up its policy in that list.
     */
    private val termsObserver = Observer<Resource<List<TermsAndConditions>>> {
        it.data?.let { terms ->
            if (terms.isNotEmpty()) {
                termsViewModel.documentList = terms.toMutableList()
            }
        }
    }

    /**
     * INVALID_INPUT shows a general message and also marks the phone field. SPLIT_ACCOUNT_ERROR
     * shows the server error and then signs out. Any other value is ignored.
     */
    private val navigationErrorObserver = Observer<ProfileViewModel.ProfileError> { error ->
        when (error) {
            ProfileViewModel.ProfileError.SERVER_ERROR -> {
                showServerError()
            }
            ProfileViewModel.ProfileError.INVALID_INPUT -> {
                showErrorMessage(R.string.invalid_inputs)

                val msg = resources?.getString(R.string.invalid_phone_number) ?: ""
                view?.findViewById<TextInputLayout>(R.id.phoneNumberLayout)?.error = msg
            }
            ProfileViewModel.ProfileError.SPLIT_ACCOUNT_ERROR -> {
                showServerError()
                signOutAndNavigate()
            }
            else -> { }
        }
    }

    /**
     * Calls deleteAccount each time the user confirms in the delete dialog, and forwards each
     * state to handleAccountDeletionState.
     */
    private fun observeAccountDeletion() {
        viewModel.deleteAccount().observe(this) { resource ->
            handleAccountDeletionState(resource)
        }
    }

    /**
     * Reuses the save button's spinner as the deletion indicator: it turns on at LOADING and off
     * at ERROR. SUCCESS signs out. A null resource or another status does nothing.
     */
    private fun handleAccountDeletionState(resource: Resource<*>?) {
        when (resource?.status) {
            Status.SUCCESS -> {
                signOutAndNavigate()
            }
            Status.ERROR -> {
                view?.findViewById<LoadingButton>(R.id.saveProfileButton)?.setLoading(false)
                showErrorMessage(R.string.delete_account_error)
            }
            Status.LOADING -> {
                view?.findViewById<LoadingButton>(R.id.saveProfileButton)?.setLoading(true)
            }
            else -> {}
        }
    }

    /**
     * Sign-out always runs. The jump to onboarding needs an attached activity and is skipped
     * without one.
     */
    private fun signOutAndNavigate() {
        viewModel.signOut()

        activity?.also {
            mainNavigationHandler.startOnboarding(it)
        }
    }

    /**
     * A null value is treated as not loading.
     */
    private fun setSaveButtonLoading(loading: Boolean?) {
        val buttonView: LoadingButton? = view?.findViewById(R.id.saveProfileButton)
        buttonView?.setLoading(loading == true)
    }

    /**
     * Handles only the sign-out item, which clearToolbarMenu inflates outside onboarding. Other
     * items go to the default handling.
     */
    private fun onMenuItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_sign_out -> {
            showSignOutDialog()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Buttons are added before the custom view. The message is formatted with the app name, and
     * activity!! throws if no activity is attached.
     */
    private fun showDeleteAccountDialog() {
        AlertDialog.Builder(activity).also {
            setDeleteAccountButtons(it)
            val deleteAccountDialogView = View.inflate(activity!!, R.layout.view_remove_account_dialog, null)

            val appName = getStringOrEmpty(R.string.app_name)
            val dialogApprove = deleteAccountDialogView.context.getString(R.string.delete_account_approve_text, appName)
            deleteAccountDialogView.findViewById<TextView>(R.id.deleteAccountApprove).text = dialogApprove
            it.setView(deleteAccountDialogView).create().show()
        }
    }

    /**
     * Cancel only closes the dialog. Deletion starts only from the positive button, after the
     * dialog is dismissed.
     */
    private fun setDeleteAccountButtons(builder: AlertDialog.Builder) {
        builder.apply {
            setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            setPositiveButton(R.string.dialog_button_text_delete_account) { dialog, _ ->
                dialog.dismiss()
                observeAccountDeletion()
            }
        }
    }

    /**
     * The chosen country becomes currentCountryISO, the flag and the phone field's country.
     */
    override fun onCountrySelected(country: String) {
        country.also {
            currentCountryISO = it
            val iconResource = flagDrawable(activity!!, it)
            view?.findViewById<ImageView>(R.id.countryButtonImage)?.setImageDrawable(iconResource)
            view?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.setIso(it)
        }
    }

    /**
     * Order matters here: currentCountryISO is set before setupListeners, and the header is
     * configured before the observers can fill fields.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar, true)

        currentCountryISO = viewModel.selectedCountryIso()
        configureHeader(view)

        // Each user emission runs handleUser, which fills and locks the fields.
        viewModel.user().reObserve(this, userObserver)
        viewModel.saving().reObserve(this, saveButtonObserver)

        viewModel.errors().reObserve(this, navigationErrorObserver)

        // Onboarding only: the flag is styled and set from phoneCountryIso, the default terms
        // documents are added, and terms and cards are observed.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            view.findViewById<View>(R.id.phoneNumberView)
                    ?.findViewById<ImageView>(R.id.countryButtonImage)
                    ?.let { styleCountryImage(it) }

            val drawable = flagDrawable(activity!!, viewModel.phoneCountryIso())
            view.findViewById<ImageView>(R.id.countryButtonImage)?.setImageDrawable(drawable)

            termsViewModel.addDefaultDocuments(view)
            termsViewModel.documents.reObserve(this, termsObserver)
            viewModel.cards().reObserve(this, paymentCardsObserver)
        }

        setupListeners(view)
        // Connects the phone field to its number and country labels.
        view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText).attachLabels(
                view.findViewById<TextView>(R.id.phoneNumberLabel), view.findViewById<TextView>(R.id.countryLabel))
    }

    /**
     * Onboarding sets the setup title, hides the save info and the remove-account button, shows
     * the required-info texts and relabels the save button as add payment. Otherwise only the
     * title changes.
     */
    private fun configureHeader(view: View) {
        val setupProfileScreenDuringOnboarding = args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)

        if (setupProfileScreenDuringOnboarding) {
            view.findViewById<TextView>(R.id.titleLabel).text = activity?.getString(R.string.set_up_profile)
            view.findViewById<LinearLayout>(R.id.saveInfo).hide()
            view.findViewById<AlphaButton>(R.id.removeAccountButton).hide()

            view.findViewById<TextView>(R.id.profileInfoRequiredText).show()
            view.findViewById<TextView>(R.id.profileInfoText).show()
            view.findViewById<AlphaButton>(R.id.removeAccountButton).hide()
            view.findViewById<LoadingButton>(R.id.saveProfileButton).button?.setText(R.string.add_payment)
        } else {
            view.findViewById<TextView>(R.id.titleLabel).text = activity?.getString(R.string.profile)
        }
    }

    /**
     * For email users the email is the fixed identifier. Its field is disabled and unfocusable and
     * shows the address as a hint. A stored phone is parsed and shown in the phone field.
     */
    private fun configureEmailField(user: User) {
        val view = view ?: return
        TextViewCompat
            .setTextAppearance(view.findViewById<TextInputEditText>(R.id.emailAddressEditText), R.style.CustomDeselectedCaptions)

        val phone = user.phone
        if (!phone.isNullOrEmpty()) {
            // Parse the stored number off the main thread, then show its national part
            thread {
                // nationalNumber drops the country code, e.g. "+1 (415) 555-0100" gives
                // 4155550100, which is shown as "4155550100".
                // A stored number that cannot be read is left out of the field.
                val nationalNumber = try {
                    // stripSeparators removes formatting characters before parsing. With "US" as
                    // the default region, a number with no leading + is read as a US number.
                    PhoneNumberUtil.getInstance()
                        .parse(PhoneNumberUtils.stripSeparators(phone), "US").nationalNumber.toString()
                } catch (e: NumberParseException) {
                    return@thread
                }
                // The parse ran off the UI thread, so the text is set back on it. If the activity
                // is gone, the update is dropped.
                activity?.runOnUiThread {
                    view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.setText(nationalNumber)
                }
            }
        }

        // Any focus change on the layout clears focus from the whole view, so the locked field
        // cannot keep focus.
        view.findViewById<TextInputLayout>(R.id.emailAddressLayout)?.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }

        view.findViewById<TextInputLayout>(R.id.emailAddressLayout)?.findViewById<TextInputEditText>(R.id.emailAddressEditText)?.isEnabled = false
        // API 26 and up use the focusable int constant. Older versions turn off focus in touch
        // mode instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<TextInputLayout>(R.id.emailAddressLayout)?.focusable = View.NOT_FOCUSABLE
        } else {
            view.findViewById<TextInputLayout>(R.id.emailAddressLayout)?.isFocusableInTouchMode = false
        }

        // Forward focus from the last name skips the disabled email field and goes to the country
        // button.
        view.findViewById<TextInputEditText>(R.id.lastNameEditText)?.nextFocusForwardId = R.id.selectCountryButton

        view.findViewById<EditText>(R.id.emailAddressEditText)?.hint = user.email
    }

    /**
     * For phone users the phone is the fixed identifier. The country button and phone fields are
     * made unclickable and unfocusable, the stored phone becomes the hint, and the flag and ISO
     * come from phoneCountryIso.
     */
    private fun configurePhoneField(user: User) {
        val view = view ?: return
        TextViewCompat
                .setTextAppearance(view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText), R.style.CustomDeselectedCaptions)

        view.findViewById<View>(R.id.phoneNumberView)
            ?.findViewById<ImageView>(R.id.countryButtonImage)
            ?.let { styleCountryImage(it) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<View>(R.id.phoneNumberView)?.focusable = View.NOT_FOCUSABLE
        } else {
            view.findViewById<View>(R.id.phoneNumberView)
                ?.findViewById<ImageView>(R.id.countryButtonImage)
                ?.isFocusableInTouchMode = false

            view.findViewById<View>(R.id.phoneNumberView)
                ?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
                ?.isFocusableInTouchMode = false
        }

        // Each of these three listeners clears focus from the whole view whenever its widget's
        // focus changes.
        view.findViewById<TextInputLayout>(R.id.phoneNumberLayout)?.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }

        view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }

        view.findViewById<ImageView>(R.id.countryButtonImage)?.setOnFocusChangeListener { _, _ ->
            view.clearFocus()
        }

        // Makes the country picker neither clickable nor focusable, so a phone user's country
        // cannot change.
        view.findViewById<LinearLayout>(R.id.selectCountryButton)?.isClickable = false
        view.findViewById<LinearLayout>(R.id.selectCountryButton)?.isFocusable = false

        view.findViewById<TextInputLayout>(R.id.phoneNumberLayout)
                ?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
                ?.isEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<TextInputLayout>(R.id.phoneNumberLayout)?.focusable = View.NOT_FOCUSABLE
        } else {
            view.findViewById<TextInputLayout>(R.id.phoneNumberLayout)?.isFocusableInTouchMode = false
        }

        view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.setCustomHint(user.phone)

        val imageDrawable = flagDrawable(activity!!, viewModel.phoneCountryIso())
        view.findViewById<ImageView>(R.id.countryButtonImage)?.setImageDrawable(imageDrawable)

        // Uses phoneCountryIso, not currentCountryISO, which onAttach takes from
        // selectedCountryIso.
        view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.setIso(viewModel.phoneCountryIso())
    }

    /**
     * Validation runs only in onboarding. In the regular mode, blank fields go straight to the
     * save.
     */
    private fun saveProfile() {

        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            if (!validateInputs()) {
                return
            }
        }

        view?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.requestPhoneNumber { phoneNumberString: String ->
            // Format the number as E164 off the main thread, then validate the e-mail and save on the UI thread
            thread {
                val phoneNumberUtil = PhoneNumberUtil.getInstance()
                val formattedNumber = try {
                    // For example, "4155550100" with region US formats to "+14155550100". A number
                    // that cannot be parsed gives null, and null is passed to updateUser as the
                    // phone.
                    phoneNumberUtil.format(phoneNumberUtil.parse(phoneNumberString, "US"),
                            PhoneNumberUtil.PhoneNumberFormat.E164)
                } catch (e: NumberParseException) {
                    null
                }
                activity?.runOnUiThread {
                    val email = view?.findViewById<EditText>(R.id.emailAddressEditText)?.text?.sanitize() ?: ""
                    // An empty email is accepted and saved as "". Only a non-empty, invalid one is
                    // rejected. For example, "a@" shows the error and nothing is saved.
                    if (!isValidEmail(email) && email.isNotEmpty()) {
                        showErrorMessage(R.string.error_invalid_email_address)
                    } else {
                        updateUser(formattedNumber, email)
                    }
                }
            }
        }
    }

    /**
     * Sign-out happens only through the dialog's positive button.
     */
    private fun showSignOutDialog() {
        AlertDialog.Builder(activity).also {
            setSignOutButtons(it)
            val signOutDialogView = View.inflate(activity!!, R.layout.view_sign_out_dialog, null)
            it.setView(signOutDialogView).create().show()
        }
    }

    private fun setSignOutButtons(builder: AlertDialog.Builder) {
        builder.apply {
            setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            setPositiveButton(R.string.button_text_sign_out) { dialog, _ ->
                dialog.dismiss()
                signOutAndNavigate() // Sign out
            }
        }
    }

    /**
     * Passes this controller as the listener so onCountrySelected receives the choice, with the
     * current ISO as the starting selection.
     */
    private fun onCountryClick() {
        mainNavigationHandler.showCountrySelection(router, this, currentCountryISO)
    }

    /**
     * The three button subscriptions go into disposables, and their clicks are throttled.
     */
    private fun setupListeners(view: View) {
        disposables.addDisposable(view.findViewById<LoadingButton>(R.id.saveProfileButton)
                .button
                ?.throttledClicks()
                ?.subscribe { saveProfile() })

        disposables.addDisposable(view.findViewById<AlphaButton>(R.id.removeAccountButton)
                .throttledClicks()
                .subscribe { showDeleteAccountDialog() })

        disposables.addDisposable(view.findViewById<LinearLayout>(R.id.selectCountryButton)
                .throttledClicks()
                .subscribe { onCountryClick() })

            // The watcher only clears the phone error. Its other two callbacks do nothing.
            view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                clearPhoneError()
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })

        // The IME Done action on the email or phone field saves. Returning true consumes the
        // action.
        val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
            return@OnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveProfile()
                true
            } else {
                false
            }
        }

        // Enter saves only on ACTION_UP, so one key press saves once instead of on both the down
        // and the up events.
        val keyListener = View.OnKeyListener { _, keyCode, keyEvent ->
            return@OnKeyListener if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_UP) {
                saveProfile()
                true
            } else {
                false
            }
        }

        view.findViewById<TextInputEditText>(R.id.emailAddressEditText).setOnEditorActionListener(editorActionListener)
            view.findViewById<TextInputEditText>(R.id.emailAddressEditText).setOnKeyListener(keyListener)
            view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText).setOnEditorActionListener(editorActionListener)
            view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText).setOnKeyListener(keyListener)

        // Onboarding only. LinkMovementMethod is needed for the clickable span made by linkify to
        // respond to taps.
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            view.findViewById<TextView>(R.id.profileInfoText).movementMethod = LinkMovementMethod.getInstance()
            val clickableText = view.findViewById<TextView>(R.id.profileInfoText).text.toString()
            val privacyPolicyTag = resources?.getString(R.string.privacy_policy) ?: ""

            val spannablePrivacyPolicy = linkify(clickableText, privacyPolicyTag) {
                // Looks up a document whose type is exactly "Privacy Policy". If there is none, or
                // its content is empty, the bundled "privacy.html" document is opened instead.
                val privacyPolicy = termsViewModel.documentList.firstOrNull { it.type == "Privacy Policy" }
                val privacyPolicyHtml = privacyPolicy?.content

                if (privacyPolicyHtml.isNullOrEmpty()) {
                    mainNavigationHandler.pushDocument(router, "privacy.html")
                } else {
                    // Otherwise the policy HTML is shown in a SearchController pushed on the
                    // router.
                    val searchController = SearchController.newInstance(privacyPolicyHtml)
                    router.pushController(RouterTransaction.with(searchController).withTransition())
                }
            }

            view.findViewById<TextView>(R.id.profileInfoText).text = spannablePrivacyPolicy
        }
    }

    override fun getScreenName(): String = screenName

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_profile, container, false)
    }

    /**
     * In onboarding, back signs the user out and returns to onboarding instead of popping the
     * screen.
     */
    override fun navigateBack() {
        if (args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            signOutAndNavigate()
        } else {
            super.navigateBack()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
    }

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    /**
     * The sign-out menu, tinted with the error color, appears only outside onboarding. The click
     * listener is set in both modes.
     */
    override fun clearToolbarMenu(toolbar: Toolbar) {
        super.clearToolbarMenu(toolbar)
        if (!args.getBoolean(SETUP_PROFILE_SCREEN_DURING_ONBOARDING)) {
            toolbar.inflateMenu(R.menu.menu_profile)
            val signOutItem = toolbar.menu.findItem(R.id.action_sign_out)
            signOutItem.icon?.setTint(ContextCompat.getColor(activity!!, R.color.error))
        }
        toolbar.setOnMenuItemClickListener { item ->
            onMenuItemSelected(item)
        }
    }

    /**
     * Restores each field whose key is present. Missing keys leave the field unchanged, and
     * nothing is restored when the view is null.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        view?.also {
            savedInstanceState.getString(FIRST_NAME)?.also { firstName ->
                it.findViewById<TextInputEditText>(R.id.firstNameEditText).setText(firstName)
            }
            savedInstanceState.getString(LAST_NAME)?.also { lastName ->
                it.findViewById<TextInputEditText>(R.id.lastNameEditText).setText(lastName)
            }
            savedInstanceState.getString(PHONE_NUMBER)?.also { phoneNumber ->
                it.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText).setText(phoneNumber)
            }
            savedInstanceState.getString(EMAIL_ADDRESS)?.also { emailAddress ->
                it.findViewById<TextInputEditText>(R.id.emailAddressEditText).setText(emailAddress)
            }
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Stores the four texts as displayed. For the phone this is the field's text, not the
     * formatted number. Nothing is stored when the view is null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        view?.also {
            val firstName = it.findViewById<TextInputEditText>(R.id.firstNameEditText).text.toString()
            val lastName = it.findViewById<TextInputEditText>(R.id.lastNameEditText).text.toString()
            val phoneNumber = it.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText).text.toString()
            val emailAddress = it.findViewById<TextInputEditText>(R.id.emailAddressEditText).text.toString()
            outState.putString(FIRST_NAME, firstName)
            outState.putString(LAST_NAME, lastName)
            outState.putString(PHONE_NUMBER, phoneNumber)
            outState.putString(EMAIL_ADDRESS, emailAddress)
        }
        super.onSaveInstanceState(outState)
    }
}
