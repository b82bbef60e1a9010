package app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.bluelinelabs.conductor.Controller
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.activities.SplashActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import preferences.SecurePreferences
import core.R as CoreR

/**
 * Starts that need no sign-in: the keys an earlier install kept in the secure preferences sign
 * the user in again (or ask for the PIN, or are refused), and a signed-in user's restart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StoredSignInTest {

    @Before
    fun setUp() {
        AppDriver.startBackend()
    }

    @After
    fun tearDown() {
        AppDriver.stopBackend()
    }

    /**
     * This returns null when the activity has no top controller, so the idleUntil checks simply
     * stay false until one appears.
     */
    private fun top(a: Activity) = AppDriver.topController(a)?.javaClass?.simpleName

    /** What an earlier install left in the secure preferences: its PIN and the code's temporary password. */
    private fun keptByEarlierInstall(pin: String, temporaryPassword: String) {
        // The values go into the preference file named after the package plus "_secure", where the
        // test expects SecurePreferences to read its keys.
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the keys are stored before the splash is launched.
        app.getSharedPreferences(app.packageName + "_secure", Context.MODE_PRIVATE).edit()
            .putString(SecurePreferences.KEY_PIN, pin)
            .putString(SecurePreferences.KEY_TEMPORARY_PASSWORD, temporaryPassword)
            .commit()
    }

    /** From the launcher through onboarding and the main activity to the pager. */
    private fun startsOnPager(name: String) {
        // Every step has to start the next activity within its timeout. The first step gets 15 s
        // because it covers the splash's settings, auto-login and user load.
        AppDriver.launch(SplashActivity::class.java)
        assertTrue(AppDriver.followStartedActivity(15000) is OnBoardingActivity)
        assertTrue(AppDriver.followStartedActivity(10000) is MainActivity)
        val pager = AppDriver.followStartedActivity(10000)!!
        assertTrue(pager is PagerActivity)
        // The test waits for the adapter so the pager's pages are built before the screenshot.
        assertTrue(AppDriver.idleUntil { pager.findViewById<ViewPager2>(CoreR.id.pager).adapter != null })
        AppDriver.screenshot(pager, name)
    }

    @Test
    fun storedKeysSignInAndOpenThePager() {
        val (temporary, token) = AppDriver.signUp("earlier@example.com")
        // The user of the earlier install accepted the terms there.
        val ids = Regex("\"id\":\"([^\"]+)\"").findAll(AppDriver.get("v1/terms")).joinToString(",") { "\"${it.groupValues[1]}\"" }
        // Without accepted terms, the main activity stops on the terms screen, as
        // signedInUserRestartsOnThePager shows, and startsOnPager would not see the pager.
        AppDriver.post("v1/terms/accept", """{"ids":[$ids]}""", token)
        keptByEarlierInstall("1234", temporary)
        startsOnPager("stored_keys_pager")
    }

    /** An earlier install's outdated PIN: the start opens the PIN entry for the stored login. */
    private fun pinEntryForOutdatedPin(): Activity {
        val (temporary, _) = AppDriver.signUp("earlier@example.com")
        // 9999 is not the PIN the sign-up used, since entering 1234 later gets through.
        keptByEarlierInstall("9999", temporary)
        AppDriver.launch(SplashActivity::class.java)
        val onboarding = AppDriver.followStartedActivity(15000)!!
        assertTrue(onboarding is OnBoardingActivity)
        // The start does not reach the main activity; it stops on the PIN entry inside onboarding.
        assertTrue(AppDriver.idleUntil { top(onboarding) == "PinEntryController" })
        return onboarding
    }

    @Test
    fun outdatedStoredPinAsksForThePin() {
        val onboarding = pinEntryForOutdatedPin()
        AppDriver.screenshot(onboarding, "stored_keys_enter_pin")
        (AppDriver.topController(onboarding) as Controller).view!!.findViewById<EditText>(R.id.pin).apply { requestFocus(); setText("1234") }
        // With the right PIN, the stored login completes and the main activity starts.
        assertTrue(AppDriver.followStartedActivity(10000) is MainActivity)
    }

    @Test
    fun resetPinAfterStoredKeysShowsTheAccountErrorAndTheEmailSignIn() {
        val onboarding = pinEntryForOutdatedPin()
        (AppDriver.topController(onboarding) as Controller).view!!.findViewById<View>(R.id.resetButton).performClick()
        // The reset's dialog appears only after the looper has run.
        AppDriver.idleUntil(300)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The shadow exposes the dialog's message, which is compared with the string resource
        // rather than with literal text.
        assertEquals(onboarding.getString(R.string.error_account_authentication), shadowOf(dialog).message.toString())
        // Confirming the dialog leaves the PIN entry.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The stored login was by e-mail, so its way out is the e-mail sign-in.
        assertTrue(AppDriver.idleUntil { top(onboarding) == "EmailEntryController" })
    }

    @Test
    fun storedKeysTheServerRefusesShowTheErrorAndTheStart() {
        keptByEarlierInstall("1234", "a-password-the-server-never-gave")
        val splash = AppDriver.launch(SplashActivity::class.java)
        val message = splash.getString(R.string.error_account_authentication)
        // The error appears inside the splash's own window, so the test looks for its text there,
        // waiting up to 15 s.
        assertTrue(AppDriver.idleUntil(15000) { AppDriver.withText(splash.window.decorView, message).isNotEmpty() })
        AppDriver.screenshot(splash, "stored_keys_refused")
        val onboarding = AppDriver.followStartedActivity(10000)!!
        assertTrue(onboarding is OnBoardingActivity)
        // A refused start ends on the default onboarding screen, not on the e-mail entry that the
        // reset path reaches.
        assertTrue(AppDriver.idleUntil { top(onboarding) == "DefaultOnBoardingScreen" })
    }

    @Test
    fun signedInUserRestartsOnThePager() {
        // Being signed in still takes the start through onboarding before the main activity.
        AppDriver.signIn("returning@example.com")
        AppDriver.launch(SplashActivity::class.java)
        assertTrue(AppDriver.followStartedActivity(15000) is OnBoardingActivity)
        val main = AppDriver.followStartedActivity(10000)!!
        // The server's documents are in: Accept accepts them.
        assertTrue(AppDriver.idleUntil { top(main) == "TermsAcceptController" && (AppDriver.topController(main) as Controller).view?.findViewById<View>(R.id.termsOfUseButton)?.hasOnClickListeners() == true })
        (AppDriver.topController(main) as Controller).view!!.findViewById<LoadingButton>(R.id.loadingButton).button.performClick()
        // Accepting the terms hands the user over to the pager.
        assertTrue(AppDriver.followStartedActivity(10000) is PagerActivity)

        // After the restart, the start is expected to skip the terms accepted above and go
        // straight to the pager.
        AppDriver.restart()
        startsOnPager("restart_pager")
    }
}
