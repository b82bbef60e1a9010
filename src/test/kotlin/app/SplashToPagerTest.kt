package app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bluelinelabs.conductor.Controller
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.activities.SplashActivity
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import core.R as CoreR

/**
 * A new user's way from the launcher: splash, onboarding and sign-in by e-mail code and PIN, the
 * terms in the main activity, then the pager on its active-session page, and from its account page
 * the profile in the controller activity, whose sign-out leads back to onboarding.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class SplashToPagerTest {

    @Before
    fun setUp() {
        AppDriver.startBackend()
    }

    @After
    fun tearDown() {
        AppDriver.stopBackend()
    }

    private fun top(a: Activity) = AppDriver.topController(a)?.javaClass?.simpleName

    private fun view(a: Activity) = (AppDriver.topController(a) as Controller).view!!

    @Test
    fun newUserSignsInAcceptsTermsReachesPagerSignsOutAndBackIn() {
        val splash = AppDriver.launch(SplashActivity::class.java)
        val onboarding = AppDriver.followStartedActivity(15000)!!
        assertTrue(onboarding is OnBoardingActivity)
        assertTrue(splash.isFinishing)
        assertTrue(AppDriver.idleUntil { top(onboarding) == "DefaultOnBoardingScreen" })
        AppDriver.screenshot(onboarding, "start_onboarding")

        onboarding.findViewById<View>(R.id.emailLoginButton).performClick()
        assertTrue(AppDriver.idleUntil { top(onboarding) == "EmailEntryController" })
        AppDriver.screenshot(onboarding, "start_email")
        val email = "new.parker@example.com"
        signIn(onboarding, email, "start_code")
        AppDriver.screenshot(onboarding, "start_pin_create")
        repeat(2) {
            view(onboarding).findViewById<EditText>(R.id.pin).apply { requestFocus(); setText("1234") }
            AppDriver.idleUntil(500)
        }

        val main = AppDriver.followStartedActivity(10000)!!
        assertTrue(main is MainActivity)
        assertTrue(AppDriver.idleUntil { top(main) == "TermsAcceptController" && view(main).findViewById<View>(R.id.termsOfUseButton)?.hasOnClickListeners() == true })
        AppDriver.screenshot(main, "start_terms")
        // The terms link opens the document in the viewer; back returns to the terms.
        view(main).findViewById<View>(R.id.termsOfUseButton).performClick()
        assertTrue(AppDriver.idleUntil { top(main) == "SearchController" && shadowOf(view(main).findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data?.isNotEmpty() == true })
        AppDriver.screenshot(main, "start_terms_document")
        main.onBackPressed()
        assertTrue(AppDriver.idleUntil { top(main) == "TermsAcceptController" })
        view(main).findViewById<LoadingButton>(R.id.loadingButton).button.performClick()

        val pager = AppDriver.followStartedActivity(10000)!!
        assertTrue(pager is PagerActivity)
        assertTrue(main.isFinishing)
        val pages = pager.findViewById<ViewPager2>(CoreR.id.pager)
        assertTrue(AppDriver.idleUntil { pages.adapter != null })
        // Find parking, active sessions and account; the pager opens on active sessions.
        assertEquals(3, pages.adapter!!.itemCount)
        assertEquals(1, pages.currentItem)
        AppDriver.screenshot(pager, "start_pager")

        // The account page's first entry opens the profile in the controller activity.
        pages.setCurrentItem(2, false)
        val menu = pager.findViewById<RecyclerView>(R.id.accountMenu)
        assertTrue(AppDriver.idleUntil { menu.childCount > 0 })
        AppDriver.screenshot(pager, "start_pager_account")
        menu.getChildAt(0).performClick()
        val profile = AppDriver.followStartedActivity(5000)!!
        assertTrue(profile is ControllerActivity)
        assertTrue(AppDriver.idleUntil { top(profile) == "ProfileController" })
        AppDriver.screenshot(profile, "start_profile")

        // Sign out from the profile's toolbar, confirmed in its dialog, leads back to onboarding.
        view(profile).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_sign_out, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val signedOut = AppDriver.followStartedActivity(5000)!!
        assertTrue(signedOut is OnBoardingActivity)
        // The address was the last way in, so onboarding starts on the e-mail entry.
        assertTrue(AppDriver.idleUntil { top(signedOut) == "EmailEntryController" })
        AppDriver.screenshot(signedOut, "start_signed_out")

        // Signing in again: the same address, a new code, the PIN, and straight to the pager.
        signIn(signedOut, email, "start_code_again")
        AppDriver.screenshot(signedOut, "start_pin_enter")
        view(signedOut).findViewById<EditText>(R.id.pin).apply { requestFocus(); setText("1234") }
        val again = AppDriver.followStartedActivity(10000)
        assertTrue("$again", again is MainActivity)
        assertTrue(AppDriver.followStartedActivity(10000) is PagerActivity)
    }

    /** Types [email], asks for a code and types the one the backend stand-in "mailed". */
    private fun signIn(onboarding: Activity, email: String, codeScreen: String) {
        onboarding.findViewById<EditText>(R.id.emailEditText).setText(email)
        onboarding.findViewById<LoadingButton>(R.id.loginButton).button.performClick()
        assertTrue(AppDriver.idleUntil { top(onboarding) == "EnterCodeFragment" })
        AppDriver.screenshot(onboarding, codeScreen)
        view(onboarding).findViewById<EditText>(R.id.codeInput).apply { requestFocus(); setText(AppDriver.codeFor(email)) }
        assertTrue(AppDriver.idleUntil { top(onboarding) == "PinEntryController" })
        AppDriver.idleUntil(300)
    }

    @Test
    fun controllerActivityWithoutScreenShowsErrorAndCloses() {
        val activity = AppDriver.launch(ControllerActivity::class.java, Intent())
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast())
    }
}
