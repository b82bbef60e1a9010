/*
 * Start screen that offers sign-in by phone and, unless the configured login type is phone only,
 * by e-mail. Both buttons take throttled clicks, and their subscriptions go into disposables. The
 * phone button hands routing to AuthNavigator with the saved phone and the country ISO. The e-mail
 * button swaps this screen for the e-mail entry screen.
 */
package login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.config.AppConfig
import app.config.LoginType
import app.ui.PaymentScreenController
import com.parkgenius.ParkGenius.R
import extensions.addDisposable
import extensions.throttledClicks
import extensions.visibleOrGone
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import tracking.ScreenTracker
import javax.inject.Inject

/**
 * The start screen where the app signs in by phone: go on with the phone number, or, where the app
 * also takes e-mail addresses, with an e-mail address instead.
 */
class DefaultOnBoardingScreen(args: Bundle) : PaymentScreenController(args) {

    /**
     * With an empty bundle, FB_AVAILABLE reads as false, because Bundle.getBoolean defaults to
     * false.
     */
    constructor() : this(Bundle())

    @Inject
    lateinit var navigationEventHandler: AuthNavigator

    @Inject
    lateinit var preferences: AppConfig

    @Inject
    lateinit var userSettings: UserSettingsProvider

    override fun getScreenName() = "login_get_started"

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_default_onboarding, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        disposables.addDisposable(view.findViewById<LoadingButton>(R.id.phoneLoginButton).button.throttledClicks().subscribe {
            // directToEntryPhone is set here, unlike in the call from the phone entry screen.
            navigationEventHandler.openPhoneLogin(router, userSettings.userPhone, preferences.getCountryIso(), directToEntryPhone = true)
        })
        val emailButton = view.findViewById<AlphaButton>(R.id.emailLoginButton)
        emailButton.visibleOrGone(preferences.getLoginType() != LoginType.PHONE)
        disposables.addDisposable(emailButton.throttledClicks().subscribe {
            val emailEntry = EmailEntryController.create(args.getBoolean(FB_AVAILABLE))
            // replaceTopController takes this screen off the back stack, so going back from the
            // e-mail screen does not return here.
            router.replaceTopController(navigationEventHandler.applyFadeTransition(emailEntry))
        })
    }

    companion object {
        private const val FB_AVAILABLE = "fbAvailable"

        fun newInstance(fbAvailable: Boolean) = DefaultOnBoardingScreen(bundleOf(FB_AVAILABLE to fbAvailable))
    }
}
