/*
 * Phone sign-in screen. The user types a number and taps send or the keyboard's Done key, and the
 * screen asks AuthClient for a sign-in code by phone. The number comes from the
 * PhoneNumberEditText through a callback. The request's LiveData drives onCodeRequested, which
 * toggles the button's spinner, hands on to AuthNavigator on success and shows the failure
 * otherwise. The prefilled phone and country ISO arrive in the arguments.
 */
package login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.widget.doOnTextChanged
import androidx.lifecycle.Observer
import app.ui.PaymentScreenController
import com.google.android.material.textfield.TextInputLayout
import com.parkgenius.ParkGenius.R
import extensions.addDisposable
import extensions.throttledClicks
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.PhoneNumberEditText
import tracking.ScreenTracker
import javax.inject.Inject

/**
 * Phone sign-in: the number in its country's form. The code is requested for the number in
 * international form, then the code screen opens for it.
 */
class PhoneEntryController(args: Bundle) : PaymentScreenController(args) {

    @Inject
    lateinit var authClient: AuthClient

    @Inject
    lateinit var userSettings: UserSettingsProvider

    @Inject
    lateinit var navigationEventHandler: AuthNavigator

    override fun getScreenName() = "login_screen_phone"

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_phone_entry, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bindToolbar(view.findViewById<Toolbar>(R.id.toolbar))
        val phone = view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
        phone.attachLabels(view.findViewById(R.id.phoneLabel), view.findViewById(R.id.countryLabel))
        // Both values come from newInstance; a screen built with another bundle gets null for
        // each.
        phone.setIso(args.getString(ISO))
        phone.setText(args.getString(PHONE))
        // Any edit removes a shown error from the layout.
        phone.doOnTextChanged { _, _, _, _ -> view.findViewById<TextInputLayout>(R.id.phoneNumberLayout).error = null }
        // Returns true, consuming the event, only for Done, which also submits; other actions fall
        // through to the default handling.
        phone.setOnEditorActionListener { _, actionId, _ -> (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) submit(view) } }
        disposables.addDisposable(view.findViewById<LoadingButton>(R.id.sendCodeButton).button.throttledClicks().subscribe { submit(view) })
    }

    private fun submit(view: View) {
        val phone = view.findViewById<PhoneNumberEditText>(R.id.phoneNumberEditText)
        // The request is sent from inside the callback with the number it yields, and each submit
        // observes its own new request.
        phone.requestPhoneNumber { number ->
            authClient.requestInitialToken(AuthService.Method.PHONE, number)
                .observe(this, Observer { onCodeRequested(view, phone, number, it) })
        }
    }

    /**
     * A refused number (HTTP 400) is shown on the field, any other failure as a server error. The
     * code screen takes the number without its "+".
     */
    private fun onCodeRequested(view: View, phone: PhoneNumberEditText, number: String, resource: Resource<Unit>) {
        // The spinner shows only while the request is LOADING and stops on success or error.
        view.findViewById<LoadingButton>(R.id.sendCodeButton).setLoading(resource.status == Status.LOADING)
        when (resource.status) {
            Status.SUCCESS -> {
                // The typed text is saved, not the international number. The start screen passes
                // userPhone back in when phone sign-in opens again.
                userSettings.userPhone = phone.text.toString()
                navigationEventHandler.openPhoneLogin(router, number.removePrefix(phone.getPrePreFix()), phone.getIso())
            }
            // Only a 400 marks the field. A missing error or any other code falls through to
            // showServerError.
            Status.ERROR -> if (resource.error?.code == 400) {
                view.findViewById<TextInputLayout>(R.id.phoneNumberLayout).error = getStringOrEmpty(R.string.error_invalid_phone)
            } else {
                showServerError()
            }
            Status.LOADING -> Unit
        }
    }

    companion object {
        private const val PHONE = "phone"
        private const val ISO = "iso"

        /**
         * These keys match what onViewCreated reads, and newInstance is how both values get in.
         */
        fun newInstance(phone: String, iso: String) = PhoneEntryController(bundleOf(PHONE to phone, ISO to iso))
    }
}
