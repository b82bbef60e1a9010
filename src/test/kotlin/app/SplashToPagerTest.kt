package app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.net.URL
import core.R as CoreR

/**
 * A new user's way from the launcher: splash, onboarding and sign-in by e-mail code and PIN, the
 * terms in the main activity, then the pager on its active-session page, and from its account page
 * the profile in the controller activity.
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
    fun newUserSignsInAcceptsTermsAndReachesPager() {
        val splash = AppDriver.launch(SplashActivity::class.java)
        val onboarding = AppDriver.followStartedActivity(15000)!!
        assertTrue(onboarding is OnBoardingActivity)
        assertTrue(splash.isFinishing)
        assertTrue(AppDriver.idleUntil { top(onboarding) == "DefaultOnBoardingScreen" })

        onboarding.findViewById<View>(R.id.emailLoginButton).performClick()
        assertTrue(AppDriver.idleUntil { top(onboarding) == "EmailEntryController" })
        val email = "new.parker@example.com"
        onboarding.findViewById<EditText>(R.id.emailEditText).setText(email)
        onboarding.findViewById<LoadingButton>(R.id.loginButton).button.performClick()
        assertTrue(AppDriver.idleUntil { top(onboarding) == "EnterCodeFragment" })
        // The code the backend stand-in "mailed", read from its own endpoint.
        val code = Regex("\"code\":\"(\\d+)\"")
            .find(URL("http://127.0.0.1:${backend.BackendServer.DEFAULT_PORT}/stub/codes?email=$email").readText())!!.groupValues[1]
        view(onboarding).findViewById<EditText>(R.id.codeInput).apply { requestFocus(); setText(code) }
        assertTrue(AppDriver.idleUntil { top(onboarding) == "PinEntryController" })
        AppDriver.idleUntil(300)
        repeat(2) {
            view(onboarding).findViewById<EditText>(R.id.pin).apply { requestFocus(); setText("1234") }
            AppDriver.idleUntil(500)
        }

        val main = AppDriver.followStartedActivity(10000)!!
        assertTrue(main is MainActivity)
        assertTrue(AppDriver.idleUntil { top(main) == "TermsAcceptController" })
        AppDriver.screenshot(main, "start_terms")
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
    }

    @Test
    fun controllerActivityWithoutScreenShowsErrorAndCloses() {
        val activity = AppDriver.launch(ControllerActivity::class.java, Intent())
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast())
    }
}
