package login

import android.content.Intent
import app.auth.EnterCodeFragment
import app.cards.AddCardController
import app.payments.PaymentListController
import app.profile.ProfileController
import app.ui.ControllerTransitions
import app.wallet.onboarding.PaymentDetailsFragment
import app.wallet.onboarding.WalletOnboardingController
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import common.TransitionHelper
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.main.MainActivity
import pin.ui.PinEntryController
import pin.ui.PinViewModel

/**
 * Navigator class for Auth Screens
 */
class AuthNavigator : ControllerTransitions() {

    /**
     * Starts MainActivity from the router's activity, then finishes that activity.
     * Does nothing when the router has no activity.
     */
    fun openMain(router: Router) {
        if (router.activity != null) {
            val activity = router.activity
            activity?.startActivity(Intent(activity, MainActivity::class.java))
            activity?.finish()
        }
    }


    /**
     * Opens the email login flow
     */
    fun openEmailLogin(router: Router, email: String) {
        val enterCodeFragment = EnterCodeFragment.newInstance(email, null, AuthService.Method.EMAIL)
        router.pushController(applyHorizontalTransition(enterCodeFragment))
    }

    /**
     * Opens the phone login flow
     */
    fun openPhoneLogin(router: Router, phone: String, iso: String, directToEntryPhone: Boolean = false) {
        // directToEntryPhone picks the phone entry screen instead of the code screen. phone and
        // iso are passed to either one.
        val phoneEntryFragment = if (directToEntryPhone) {
            PhoneEntryController.newInstance(phone, iso)
        } else {
            EnterCodeFragment.newInstance(phone, iso, authMethod = AuthService.Method.PHONE)
        }
        router.pushController(applyHorizontalTransition(phoneEntryFragment))
    }

    fun openAddCard(router: Router) {
        router.pushController(applyHorizontalTransition(AddCardController.newInstance(null, false,false, null, true)))
    }

    /**
     * Opens the email entry screen
     */
    fun openEmailEntry(router: Router) {
        router.replaceTopController(applyFadeTransition(EmailEntryController()))
    }

    /**
     * Opens the entry pin screen
     */
    fun openPinEntry(
        router: Router,
        method: AuthService.Method,
        value: String,
        tempPassword: String?,
        next: Boolean = false,
        clearTop: Boolean = true,
        fromAutoLogin: Boolean = false,
        mode: PinViewModel.PinMode
        ) {
        // clearTop replaces the top instead of pushing. next only changes the transition when
        // replacing; a push always fades.
        if (clearTop) {
            router.replaceTopController(if (next) {
                applyHorizontalTransition(PinEntryController.newInstance(method, value, tempPassword, fromAutoLogin, mode))
            } else {
                applyFadeTransition(PinEntryController.newInstance(method, value, tempPassword, fromAutoLogin, mode))
            })
        } else {
            router.pushController(applyFadeTransition(PinEntryController.newInstance(method, value, tempPassword, fromAutoLogin, mode)))
        }
    }
    fun openWalletOnboarding(router: Router, target: Controller, next: Boolean) {

        // The target controller is set before the controller is pushed. next replaces the top,
        // otherwise it is pushed.
        val walletOnboarding = WalletOnboardingController().apply {
            setTargetController(target)
        }

        if (next) {
            router.replaceTopController(applyHorizontalTransition(walletOnboarding))
        } else {
            router.pushController(applyHorizontalTransition(walletOnboarding))
        }
    }

    /**
     * Unlike the other methods, presentation is left to TransitionHelper.push.
     */
    fun openWalletPayment(router: Router, walletPaymentOptions: List<String>) {
        val fragment = PaymentDetailsFragment.newInstance(walletPaymentOptions)
        TransitionHelper.push(router, fragment)
    }

    fun openPayment(router: Router, target: Controller?, walletPaymentOptions: List<String>?) {
        // Always uses the new payment list flow. walletPaymentOptions may be null.
        val controller = PaymentListController.newInstance(setupProfileOnboard = true, paymentOptions = walletPaymentOptions)

        val paymentListFragment = controller.apply {
            setTargetController(target)
        }
        router.pushController(applyHorizontalTransition(paymentListFragment))
    }

    fun openGetStarted(router: Router) {
        router.replaceTopController(applyFadeTransition(DefaultOnBoardingScreen()))
    }

    fun openProfileSetup(router: Router) {
        router.pushController(applyHorizontalTransition(ProfileController.newInstance(true)))
    }

    fun goBack(router: Router) {
        router.popCurrentController()
    }

}
