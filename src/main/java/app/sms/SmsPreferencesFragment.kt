/*
 * Shows a screen for editing SMS settings: a phone number with a country flag, plus switches for
 * receipts and reminders. In onCreate the session id from the arguments goes to the injected view
 * model, so that view model must be injected before onCreate runs. In onViewCreated the views are
 * wired and the view model's state LiveData is observed, with each state mapped to a UI change
 * such as filling the fields, showing progress or an error, or dismissing. Country ISO updates
 * arrive through a CountrySelectedViewModel scoped to the activity. Confirm sends the number and
 * switch values to saveProfile, while cancel, pause or a dismiss state remove the fragment tagged
 * "SMS_PREFERENCES_FRAGMENT" and stop observing.
 */
package app.sms

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import accessibility.disableAccessibilityFocus

import app.ui.BaseController

import com.parkgenius.ParkGenius.R

import app.country.select.CountrySelectFragment
import app.country.select.CountrySelectedViewModel

import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.rxkotlin.plusAssign

import helpers.flagDrawable

import io.parking.core.data.user.UserType
import io.parking.core.ui.widgets.PhoneNumberEditText
import javax.inject.Inject

class SmsPreferencesFragment : BaseController() {

    companion object {
        private const val KEY_SESSION_ID = "KEY_SESSION_ID"

        /**
         * The session id is passed in the arguments Bundle, which the framework restores when the
         * fragment is recreated. onCreate reads it back under KEY_SESSION_ID.
         */
        fun newInstance(sessionId: Long): SmsPreferencesFragment {
            val fragment = SmsPreferencesFragment()
            val args = Bundle()
            args.putLong(KEY_SESSION_ID, sessionId)
            fragment.arguments = args
            return fragment
        }
    }

    private var sessionInfo: SessionInfo? = null

    @Inject
    lateinit var viewModel: SmsPreferencesViewModel

    /**
     * Taken from the activity's ViewModelProvider, so every fragment in the same activity that
     * asks for this class gets the same instance.
     */
    private var countrySelectedViewModel: CountrySelectedViewModel? = null

    override val controllerKey: String = "account_SMS_settings"

    /**
     * Kept in a field so that stopObservingViewModel can pass this exact instance to
     * removeObserver. LiveData only removes an observer when given the same object.
     */
    private val stateObserver = Observer<SmsPreferenceState> { newState ->
        when (newState) {
            is PreferencesLoaded -> applyPreferenceModel(newState)
            is PhoneNumberLoaded -> applyPhoneModel(newState)
            is PhoneRequiredError -> showResourceMessage(R.string.sms_mobile_num_required_error)
            is ServerErrorState -> showServerError()
            is LoadingStarted -> showProgress()
            is LoadingFinished -> hideProgress()
            is DismissState -> removeSmsFragment()
        }
    }

    /**
     * Null ISO values are ignored here. An empty ISO reaches applyIso, which falls back to the
     * view model's default ISO.
     */
    private val isoObserver = Observer<String> { iso -> iso?.let { applyIso(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getLong returns 0 when the key is absent. With no arguments Bundle at all,
            // setSessionId is never called.
            val sessionId = it.getLong(KEY_SESSION_ID)
            viewModel.setSessionId(sessionId)
        }
        viewModel.setSessionInfo(sessionInfo)

        // The activity is needed to scope the shared country view model, so this throws when the
        // fragment is not attached.
        val activity = activity ?: throw java.lang.Exception("Invalid Activity")

        countrySelectedViewModel = ViewModelProvider(activity).get(CountrySelectedViewModel::class.java)
        countrySelectedViewModel?.let {
            // The observer is bound to the fragment's own lifecycle, not the view's, so it can
            // fire while no view exists. The view?. lookups downstream then find nothing and
            // change nothing.
            it.getSelectedCountry().observe(this, isoObserver)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.view_sms_preferences, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen dismisses it: any pause removes this fragment through the same path
        // as cancel.
        removeSmsFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The ISO falls back to an empty string when the view or the phone field is missing.
        val iso = view?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.getIso() ?: ""
        val phone = view?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.text.toString()
        outState.putString("KEY_COUNTRY_ISO", iso)
        outState.putString("KEY_PHONE", phone)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpViews(view)
        // State observation is bound to viewLifecycleOwner, so it ends when the view is destroyed,
        // even if removeSmsFragment never runs.
        observeViewModel()

        adjustInputForResize()
    }

    private fun setUpViews(view: View) {
        // The default ISO and flag are shown first. A later PreferencesLoaded or PhoneNumberLoaded
        // state replaces them with the user's own ISO.
        applyDefaultIso()
        disableCountryClick(view)

        setCountryListener(view)
        bindPhoneInputs(view)
        setCancelListener(view.findViewById<Button>(R.id.btnCancel))
        setSwitchListeners()
    }

    private fun bindPhoneInputs(view: View) {
        val phoneEditText = view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
        val btnClear = view.findViewById<ImageView>(R.id.btnClear)

        setPhoneWatcher(phoneEditText)
        setClearButtonListener(btnClear, phoneEditText)
        val btnConfirm = view.findViewById<Button>(R.id.btnConfirm)
        val swReceipts = view.findViewById<SwitchCompat>(R.id.swReceipts)
        val swReminders = view.findViewById<SwitchCompat>(R.id.swReminders)
        // The confirm listener captures these view references. The switch values are read when
        // confirm is tapped, not at binding time.
        setConfirmListener(btnConfirm, phoneEditText, swReceipts, swReminders)
    }

    private fun applyDefaultIso() {
        setIsoAndFlag(viewModel.getDefaultIso())
    }

    private fun observeViewModel() {
        viewModel.getState().observe(viewLifecycleOwner, stateObserver)
    }

    /**
     * For PHONE users the number is locked before it is filled in. For example, userType PHONE
     * with iso "" and phone "" gives a locked field, the default flag and an empty field.
     */
    private fun applyPreferenceModel(preferences: PreferencesLoaded) {
        if (preferences.userType == UserType.PHONE) {
            configurePhoneField()
        }
        applyIso(preferences.iso)
        setPhoneText(preferences.phone)
        // The toggle listeners are set again after the loaded values, so loading sends no
        // analytics event.
        view?.findViewById<SwitchCompat>(R.id.swReceipts)?.setOnCheckedChangeListener(null)
        view?.findViewById<SwitchCompat>(R.id.swReminders)?.setOnCheckedChangeListener(null)
        // These are set while the listeners are null, so they trigger no analytics events.
        view?.findViewById<SwitchCompat>(R.id.swReceipts)?.isChecked = preferences.receiptsEnabled
        view?.findViewById<SwitchCompat>(R.id.swReminders)?.isChecked = preferences.remindersEnabled
        setSwitchListeners()
    }

    /**
     * Same as applyPreferenceModel, except that the two switches are left untouched.
     */
    private fun applyPhoneModel(phoneNumber: PhoneNumberLoaded) {
        if (phoneNumber.userType == UserType.PHONE) {
            configurePhoneField()
        }
        applyIso(phoneNumber.iso)
        setPhoneText(phoneNumber.phone)
    }

    private fun applyIso(iso: String?) {
        // Both null and "" select the default ISO, so the flag always shows some country.
        if (iso.isNullOrEmpty()) {
            applyDefaultIso()
        } else {
            setIsoAndFlag(iso)
        }
    }

    /**
     * Makes the phone and country views read-only for PHONE users. It restyles the number, removes
     * accessibility focus from the flag, makes the views non-focusable, clears focus whenever they
     * get it, disables the field, hides the clear button and blanks the hint. It does nothing when
     * the view is gone.
     */
    private fun configurePhoneField() {
        val view = view ?: return

        TextViewCompat.setTextAppearance(
            view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText),
            R.style.CustomDeselectedCaptions
        )

        view.findViewById<ImageView>(R.id.countryButtonImage)?.let {
            disableAccessibilityFocus(it)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Method available since Android API level 26
            view.findViewById<LinearLayout>(R.id.phoneContainer)?.apply {
                focusable = View.NOT_FOCUSABLE
            }
            view.findViewById<LinearLayout>(R.id.selectCountryLayout)?.apply {
                focusable = View.NOT_FOCUSABLE
            }
        } else {
            // Version code for APIs before Android API level 26
            view.findViewById<LinearLayout>(R.id.phoneContainer)
                ?.findViewById<ImageView>(R.id.countryButtonImage)?.isFocusableInTouchMode = false

            view.findViewById<LinearLayout>(R.id.phoneContainer)
                ?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.isFocusableInTouchMode =
                false

        }

        // A View holds only one focus listener, so the one set here on phoneNumberEditText
        // replaces the resize listener from setPhoneWatcher. Whenever focus lands on these views,
        // clearFocus on the root drops it from the focused descendant.
        view.findViewById<LinearLayout>(R.id.phoneContainer)
            ?.setOnFocusChangeListener { _, _ -> view.clearFocus() }
        view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
            ?.setOnFocusChangeListener { _, _ -> view.clearFocus() }
        view.findViewById<ImageView>(R.id.countryButtonImage)
            ?.setOnFocusChangeListener { _, _ -> view.clearFocus() }

        // setOnClickListener, called earlier through clicks() in setCountryListener, marks the
        // view clickable. Setting clickable to false afterwards stops taps from reaching the
        // country picker listener, so this has to run after setup.
        view.findViewById<LinearLayout>(R.id.selectCountryLayout)?.apply {
            isClickable = false
            isFocusable = false
        }

        hideClearButton()
        view.findViewById<LinearLayout>(R.id.phoneContainer)
            ?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.isEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById<LinearLayout>(R.id.phoneContainer)?.apply {
                focusable = View.NOT_FOCUSABLE
            }
        } else {
            view.findViewById<LinearLayout>(R.id.phoneContainer)?.apply {
                isFocusableInTouchMode = false
            }
        }

        view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
            ?.setCustomHint("")
    }

    /**
     * The flagDrawable argument is evaluated only when the image view is found. So activity!! is
     * reached only while the fragment's view exists.
     */
    private fun setIsoAndFlag(iso: String?) {
        view?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.let {
            it.setIso(iso)
        }

        view?.findViewById<ImageView>(R.id.countryButtonImage)?.setImageDrawable(
            flagDrawable(
                activity!!,
                iso
            )
        )
    }

    /**
     * An empty value clears the existing Editable instead of replacing the text. Either path
     * triggers the text watcher, which updates the background.
     */
    private fun setPhoneText(phone: String) {
        if (phone.isEmpty()) {
            view?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.text?.clear()
        } else {
            view?.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)?.setText(phone)
        }
    }

    private fun onPhoneTextEmpty() {
        clearWhiteBackground()
    }

    private fun onPhoneTextNotEmpty() {
        showWhiteBackground()
    }

    /**
     * The background of rootLayout becomes transparent. This does nothing when the fragment is
     * detached or has no view.
     */
    private fun clearWhiteBackground() {
        activity ?: return
        view?.let { fragmentView ->
            val root = fragmentView.findViewById<View>(R.id.rootLayout)
            root?.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun showWhiteBackground() {
        // The activity is needed as the Context for resolving the white color.
        val activity = activity ?: return
        view?.let { fragmentView ->
            val root = fragmentView.findViewById<View>(R.id.rootLayout)
            root?.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
        }
    }

    private fun showProgress() {
        val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
        // INVISIBLE keeps the bar's layout space, so the content does not shift when progress
        // toggles.
        progressBar?.visibility = View.INVISIBLE
    }

    private fun disableCountryClick(view: View) {
        // The country frame itself handles no clicks. Country picking is wired on
        // selectCountryLayout in setCountryListener.
        view.findViewById<FrameLayout>(R.id.countryFrame).setOnClickListener(null)
    }

    private fun setPhoneWatcher(phoneEditText: PhoneNumberEditText) {
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
                Unit

            // A blank value counts as empty, so text of only spaces such as "  " gives a
            // transparent background.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.isBlank()) {
                    onPhoneTextEmpty()
                } else {
                    onPhoneTextNotEmpty()
                }
            }
        }

        phoneEditText.addTextChangedListener(watcher)
        // For PHONE users, configurePhoneField later replaces this focus listener.
        phoneEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                adjustInputForResize()
            }
        }

        phoneEditText.setOnClickListener {
            adjustInputForResize()
        }
    }

    private fun setClearButtonListener(
        btnClear: ImageView,
        phoneEditText: PhoneNumberEditText
    ) {
        // Clearing the field triggers the text watcher, which turns the background transparent.
        btnClear.setOnClickListener { clearPhoneText(phoneEditText, it) }
    }

    /**
     * The listener is removed as well as the button hidden, so a tap on the invisible view does
     * nothing.
     */
    private fun hideClearButton() {

        view?.let {
            it.findViewById<ImageView>(R.id.btnClear)?.setOnClickListener(null)
        }

        view?.findViewById<ImageView>(R.id.btnClear)?.visibility =
            View.INVISIBLE
    }

    private fun clearPhoneText(phoneText: PhoneNumberEditText, view: View) {
        phoneText.text?.clear()
    }

    private fun setConfirmListener(
        btnConfirm: View,
        phoneText: PhoneNumberEditText,
        swReceipts: SwitchCompat,
        swReminders: SwitchCompat
    ) {
        btnConfirm.setOnClickListener {
            submitPhoneNumber(phoneText, swReceipts, swReminders)
        }
    }

    private fun setCancelListener(btnCancel: View) {
        // The Rx subscription is added to the inherited subscriptions container.
        subscriptions += btnCancel.clicks().subscribe {
            removeSmsFragment()
        }
    }

    private fun setCountryListener(view: View) {
        val selectCountryLayout = view.findViewById<LinearLayout>(R.id.selectCountryLayout)

        // Opens the country picker with the field's current ISO. The picker is added on top in
        // activeSessionFragmentContainer rather than replacing anything. addToBackStack means Back
        // removes only the picker.
        subscriptions += selectCountryLayout.clicks().subscribe {
            val activity = activity
            if (activity != null) {
                val fragmentManager = activity.supportFragmentManager
                if (fragmentManager != null) {
                    val iso = view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
                        .getIso()
                    val frag = CountrySelectFragment.newInstance(iso)
                    val transaction = fragmentManager.beginTransaction()
                    transaction.add(
                        R.id.activeSessionFragmentContainer,
                        frag,
                        "COUNTRY_SELECTED_FRAGMENT"
                    )
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }

        }
    }

    /**
     * Called during setup and again at the end of applyPreferenceModel, after the loaded switch
     * values are set.
     */
    private fun setSwitchListeners() {
        view?.findViewById<SwitchCompat>(R.id.swReceipts)
            ?.setOnCheckedChangeListener { button, checked -> onReceiptsToggled(button, checked) }
        view?.findViewById<SwitchCompat>(R.id.swReminders)
            ?.setOnCheckedChangeListener { button, checked -> onRemindersToggled(button, checked) }
    }

    private fun onReceiptsToggled(switch: CompoundButton, checked: Boolean) {
        // Fires on the user's changes; loaded values are set with no listener.
        if (checked) {
            analytics.track("account_SMS_receipts_on")
        } else {
            analytics.track("account_SMS_receipts_off")
        }
    }

    /**
     * Uses the same pattern as receipts, tracking one event per direction of the toggle.
     */
    private fun onRemindersToggled(switch: CompoundButton, checked: Boolean) {
        if (checked) {
            analytics.track("account_SMS_reminders_on")
        } else {
            analytics.track("account_SMS_reminders_off")
        }
    }

    private fun submitPhoneNumber(
        phoneText: PhoneNumberEditText,
        swReceipts: SwitchCompat,
        swReminders: SwitchCompat
    ) {
        // The two requests are nested, and saveProfile runs only once both callbacks deliver. The
        // country code is getPrePreFix() plus the value from the first callback. The switch states
        // are read inside the inner callback.
        phoneText.requestPhoneWithCode { countryCodeNumber ->
            phoneText.requestPhoneNational { phone ->
                val preferences = ProfileViewModel(
                    phone = phone,
                    countryCode = phoneText.getPrePreFix() + countryCodeNumber,
                    receipts = swReceipts.isChecked,
                    reminders = swReminders.isChecked
                )

                viewModel.saveProfile(preferences)
            }
        }
    }

    /**
     * The fragment is looked up by tag, not by this instance. Observation stops only if a fragment
     * with that tag was found and its removal committed.
     */
    private fun removeSmsFragment() {
        val fragmentManager = activity?.supportFragmentManager
        val smsFragment = activity?.supportFragmentManager
            ?.findFragmentByTag("SMS_PREFERENCES_FRAGMENT")
        if (fragmentManager != null && smsFragment != null) {
            val transaction = fragmentManager.beginTransaction()
            transaction.remove(smsFragment)
            transaction.commit()

            stopObservingViewModel()
        }
    }

    private fun stopObservingViewModel() {
        // This works only because stateObserver is the same instance that observeViewModel
        // registered.
        viewModel.getState().removeObserver(stateObserver)
    }
}
