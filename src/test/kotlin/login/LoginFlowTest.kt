/*
 * Walks the onboarding sign-in screens under Robolectric against the backend that AppDriver starts
 * before each test and stops after it. The flows cover e-mail and phone entry, the one-time code,
 * PIN creation, PIN login and reset, and the error messages along the way. Screens change
 * asynchronously, so each step waits with AppDriver.idleUntil on the simple class name of the top
 * Conductor controller. The helpers read and type into that controller's view. Codes come back
 * from the backend through AppDriver.codeFor or its stub/codes endpoint. The fixed qualifiers give
 * every screenshot the same 411 × 731 dp xhdpi screen.
 */
package login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import app.AppDriver
import com.bluelinelabs.conductor.Controller
import com.google.android.material.textfield.TextInputLayout
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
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
import timber.log.Timber

/**
 * Sign-in by e-mail from the onboarding activity as the app opens it, against the backend
 * stand-in: the address, the code the stand-in sent, and the PIN.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class LoginFlowTest {
    @Before fun start() { AppDriver.startBackend() }

    @After fun stop() { AppDriver.stopBackend() }

    @Test fun newAddressGetsCodeAndCreatesPin() {
        // Collects every Timber message logged during the flow.
        val logged = mutableListOf<String>()
        // A tree that only records messages; uprootAll below removes it again.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        })
        val a = emailScreen()
        AppDriver.screenshot(a, "login_email")
        // A null code makes enterCode type the code the backend issued and wait for the PIN
        // screen.
        enterCode(a, "new.parker@example.com", null)
        // The crash reports' breadcrumbs keep no address.
        Timber.uprootAll()
        assertTrue(logged.isNotEmpty() && logged.none { "new.parker@example.com" in it })
        AppDriver.screenshot(a, "login_pin_create")
        // The first PIN is 1234; the 4321 confirmation does not match it, and one more 1234 is
        // enough to finish.
        typePin(a, "1234")
        assertEquals("Confirm your PIN", text(a, R.id.screenTitleTextView))
        typePin(a, "4321")
        assertEquals("The PINs do not match. Please try again.", text(a, R.id.error))
        typePin(a, "1234")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Success is the next started activity whose class name ends with MainActivity.
        assertTrue(AppDriver.idleUntil { app.nextStartedActivity?.component?.className?.endsWith("MainActivity") == true })
    }

    @Test fun phoneNumberGetsCodeAndCreatesPin() {
        val a = AppDriver.launch(OnBoardingActivity::class.java)
        assertTrue(AppDriver.idleUntil { top(a) == "DefaultOnBoardingScreen" })
        AppDriver.screenshot(a, "login_start")
        // LoadingButton wraps the button that takes the click.
        a.findViewById<LoadingButton>(R.id.phoneLoginButton).button.performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "PhoneEntryController" })
        // Ten digits with no country code. The lookup below asks for +12025550143, with the plus
        // URL-encoded as %2B.
        view(a).findViewById<EditText>(R.id.phoneNumberEditText).setText("2025550143")
        AppDriver.screenshot(a, "login_phone")
        view(a).findViewById<LoadingButton>(R.id.sendCodeButton).button.performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "EnterCodeFragment" })
        // Takes the digits of "code" from the JSON answer; the !! fails the test if no code was
        // issued.
        val code = Regex("\"code\":\"(\\d+)\"").find(AppDriver.get("stub/codes?phone=%2B12025550143"))!!.groupValues[1]
        // No button press follows: setting the code alone is expected to bring up the PIN screen.
        view(a).findViewById<EditText>(R.id.codeInput).apply { requestFocus(); setText(code) }
        assertTrue(AppDriver.idleUntil { top(a) == "PinEntryController" })
        assertEquals("Create a PIN", text(a, R.id.screenTitleTextView))
    }

    @Test fun intentAskingForPinOpensPinEntry() {
        // The extras ask onboarding to open straight at PIN entry for a known e-mail, which titles
        // it "Log in".
        val intent = Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity::class.java)
            .putExtra("skipToPin", true).putExtra("authMethod", "EMAIL").putExtra("loginId", "known.parker@example.com")
        val a = AppDriver.launch(OnBoardingActivity::class.java, intent)
        assertTrue(AppDriver.idleUntil { top(a) == "PinEntryController" })
        assertEquals("Log in", text(a, R.id.screenTitleTextView))
    }

    @Test fun wrongCodeShowsError() {
        val a = emailScreen()
        // "000000" is typed instead of the issued code, so enterCode skips its wait for the PIN
        // screen.
        enterCode(a, "new.parker@example.com", "000000")
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.errorText).visibility == View.VISIBLE })
        assertEquals("That code is not right. Please try again.", text(a, R.id.errorText))
        AppDriver.screenshot(a, "login_code_wrong")
    }

    @Test fun codeNotReceivedIsSentAgain() {
        val a = emailScreen()
        val email = "new.parker@example.com"
        a.findViewById<EditText>(R.id.emailEditText).setText(email)
        a.findViewById<LoadingButton>(R.id.loginButton).button.performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "EnterCodeFragment" })
        // The button opens the bottom sheet that the next line waits on until it shows two rows.
        view(a).findViewById<View>(R.id.mfaButton).performClick()
        val sheet = (a as AppCompatActivity).supportFragmentManager
        assertTrue(AppDriver.idleUntil { (sheet.findFragmentByTag("bottom sheet")?.view as RecyclerView?)?.childCount == 2 })
        (sheet.findFragmentByTag("bottom sheet")!!.view as RecyclerView).getChildAt(0).findViewById<View>(R.id.optionTextView).performClick()
        val banner = "We sent a new code to $email"
        assertTrue(AppDriver.idleUntil { a.findViewById<ViewGroup>(android.R.id.content).children.any { (it as? TextView)?.text == banner } })
        // Called after the resend, codeFor gives the code the backend now holds for the address.
        view(a).findViewById<EditText>(R.id.codeInput).apply { requestFocus(); setText(AppDriver.codeFor(email)) }
        assertTrue(AppDriver.idleUntil { top(a) == "PinEntryController" })
    }

    @Test fun malformedAddressShowsError() {
        val a = emailScreen()
        a.findViewById<EditText>(R.id.emailEditText).setText("not-an-address")
        a.findViewById<LoadingButton>(R.id.loginButton).button.performClick()
        AppDriver.idleUntil(300)
        assertEquals("Please enter a valid e-mail address", a.findViewById<TextInputLayout>(R.id.emailInputLayout).error.toString())
        assertEquals("EmailEntryController", top(a))
        // The clear button empties the field and takes the error away.
        a.findViewById<View>(R.id.clearButton).performClick()
        assertEquals("", a.findViewById<EditText>(R.id.emailEditText).text.toString())
        assertEquals(null, a.findViewById<TextInputLayout>(R.id.emailInputLayout).error)
    }

    @Test fun unreachableServerShowsServerError() {
        val a = emailScreen()
        // The backend is stopped after the screen has loaded but before the request, so only the
        // login call finds no server.
        AppDriver.stopBackend()
        a.findViewById<EditText>(R.id.emailEditText).setText("new.parker@example.com")
        a.findViewById<LoadingButton>(R.id.loginButton).button.performClick()
        val message = a.getString(R.string.server_error)
        assertTrue(AppDriver.idleUntil { a.findViewById<ViewGroup>(android.R.id.content).children.any { (it as? TextView)?.text == message } })
        assertEquals("EmailEntryController", top(a))
    }

    @Test fun wrongPinShowsErrorAndPinIsReset() {
        val email = "known.parker@example.com"
        // Registers the address with PIN 1234 through the API: ask for a code, confirm it for a
        // token, then set the PIN using that token as temporaryPassword.
        AppDriver.post("v1/auth/code", """{"method":"EMAIL","value":"$email"}""")
        val token = Regex("\"token\":\"([^\"]+)\"").find(AppDriver.post("v1/auth/confirm", """{"method":"EMAIL","value":"$email","code":"${AppDriver.codeFor(email)}"}"""))!!.groupValues[1]
        AppDriver.post("v1/auth/pin", """{"method":"EMAIL","value":"$email","pin":"1234","temporaryPassword":"$token"}""")
        val a = emailScreen()
        // With a PIN already set, the code leads to the PIN screen titled "Log in" instead of
        // "Create a PIN".
        enterCode(a, email, null)
        assertEquals("Log in", text(a, R.id.screenTitleTextView))
        typePin(a, "9999")
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.error).visibility == View.VISIBLE })
        assertEquals("That PIN is not right. Please try again.", text(a, R.id.error))
        AppDriver.screenshot(a, "login_pin_wrong")

        // Reset PIN, confirmed in its dialog: a new PIN typed twice signs in.
        view(a).findViewById<View>(R.id.resetButton).performClick()
        // The positive button of the confirmation dialog starts the reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.idleUntil { text(a, R.id.screenTitleTextView) == "Reset PIN" })
        AppDriver.screenshot(a, "login_pin_reset")
        // Two rounds of 5678 and the button: the first sets the new PIN and the second confirms
        // it.
        repeat(2) {
            typePin(a, "5678")
            view(a).findViewById<LoadingButton>(R.id.button).button.performClick()
            AppDriver.idleUntil(600)
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(AppDriver.idleUntil { app.nextStartedActivity?.component?.className?.endsWith("MainActivity") == true })
    }

    /** The onboarding activity's start screen, then "continue with e-mail". */
    private fun emailScreen(): Activity {
        val a = AppDriver.launch(OnBoardingActivity::class.java)
        assertTrue(AppDriver.idleUntil { top(a) == "DefaultOnBoardingScreen" })
        a.findViewById<View>(R.id.emailLoginButton).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "EmailEntryController" })
        return a
    }

    /** Asks for a code for [email] and types [code], or the one the stand-in sent, up to the PIN screen. */
    private fun enterCode(a: Activity, email: String, code: String?) {
        a.findViewById<EditText>(R.id.emailEditText).setText(email)
        a.findViewById<LoadingButton>(R.id.loginButton).button.performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "EnterCodeFragment" })
        val input = view(a).findViewById<EditText>(R.id.codeInput)
        input.requestFocus()
        input.setText(code ?: AppDriver.codeFor(email))
        // For a wrong code the PIN screen never comes, so the wait is skipped and the caller
        // checks the error.
        if (code == null) assertTrue(AppDriver.idleUntil { top(a) == "PinEntryController" })
        AppDriver.idleUntil(300)
    }

    private fun typePin(a: Activity, pin: String) {
        // Focuses the PIN field and sets the whole PIN at once, then lets the app run.
        val field = view(a).findViewById<EditText>(R.id.pin)
        field.requestFocus()
        field.setText(pin)
        AppDriver.idleUntil(500)
    }

    /**
     * Null when the activity has no top controller.
     */
    private fun top(a: Activity) = AppDriver.topController(a)?.javaClass?.simpleName

    /**
     * The cast and the !! throw if the top is not a Controller or has no view yet, so callers wait
     * for the screen first.
     */
    private fun view(a: Activity) = (AppDriver.topController(a) as Controller).view!!

    private fun text(a: Activity, id: Int) = view(a).findViewById<TextView>(id).text.toString()
}
