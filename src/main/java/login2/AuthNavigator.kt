package login2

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
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.main.MainActivity
import login.DefaultOnBoardingScreen
import login.EmailEntryController
import login.PhoneEntryController
import pin.ui.PinEntryController
import pin.ui.PinViewModel
import transition.TransitionHelper

/**
 * Navigator class for Auth Screens
 */
class AuthNavigator : ControllerTransitions() {

    /**
     * Starts MainActivity from the activity returned by router.g(), then finishes that activity.
     * Does nothing when router.g() returns null.
     */
    fun openMain(router: Router) {
        if (router.g() != null) {
            val activity = router.g()
            activity?.startActivity(Intent(activity, MainActivity::class.java))
            activity?.finish()
        }
    }


    /**
     * Opens the email login flow
     */
    fun openEmailLogin(router: Router, email: String) {
        val emailEntryFragment = EnterCodeFragment.newInstance(email, null, AuthService.Method.EMAIL)
        router.R(emailEntryFragment.applyHorizontalTransition())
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
            EnterCodeFragment.newInstance(phone, iso, method = AuthService.Method.PHONE)
        }
        router.R(phoneEntryFragment.applyHorizontalTransition())
    }

    fun openLoginOptions(router: Router) {
        router.R(AddCardController.newInstance(null, false,false, null, true).applyHorizontalTransition())
    }

    /**
     * Opens the support screen
     */
    fun openSupport(router: Router) {
        router.X(EmailEntryController().applyFadeTransition())
    }

    /**
     * Opens the entry pin screen
     */
    fun openAuthMethod(
        router: Router,
        method: AuthService.Method,
        value: String,
        countryCallingCode: String?,
        next: Boolean = false,
        clearTop: Boolean = true,
        replaceTop: Boolean = false,
        mode: PinViewModel.PinMode
        ) {
        // clearTop chooses X over R. next only changes the transition in the X branch. The R
        // branch always fades.
        if (clearTop) {
            router.X(if (next) {
                PinEntryController.newInstance(method, value, countryCallingCode, replaceTop, mode).applyHorizontalTransition()
            } else {
                PinEntryController.newInstance(method, value, countryCallingCode, replaceTop, mode).applyFadeTransition()
            })
        } else {
            router.R(PinEntryController.newInstance(method, value, countryCallingCode, replaceTop, mode).applyFadeTransition())
        }
    }
    fun openWithTarget(router: Router, target: Controller, next: Boolean) {

        // The target controller is set before the controller is pushed. next chooses X, otherwise
        // R.
        val paymentListFragment = WalletOnboardingController().apply {
            setTargetController(target)
        }

        if (next) {
            router.X(paymentListFragment.applyHorizontalTransition())
        } else {
            router.R(paymentListFragment.applyHorizontalTransition())
        }
    }

    /**
     * Unlike the other methods, presentation is left to TransitionHelper.show.
     */
    fun openWalletPayment(router: Router, walletPaymentOptions: List<String>) {
        val fragment = PaymentDetailsFragment.newInstance(walletPaymentOptions)
        TransitionHelper.show(router, fragment)
    }

    fun openPayment(router: Router, target: Controller?, walletPaymentOptions: List<String>?) {
        // Always uses the new payment list flow. walletPaymentOptions may be null.
        val controller = PaymentListController.newInstance(useNewFlow = true, walletPaymentOptions = walletPaymentOptions)

        val paymentListFragment = controller.apply {
            setTargetController(target)
        }
        router.R(paymentListFragment.applyHorizontalTransition())
    }

    fun openOperatorSelection(router: Router) {
        router.X(DefaultOnBoardingScreen().applyFadeTransition())
    }

    fun openPaymentCard(router: Router) {
        router.R(ProfileController.newInstance(true).applyHorizontalTransition())
    }

    fun goBack(router: Router) {
        router.M()
    }

}
