/*
 * Robolectric tests that sign a user in to a backend started before each test and stopped after
 * it, create cards, quotes and sessions with HTTP calls as that user, then open the session pages
 * and tap through them. Every call, the lazy card included, reads the signed-in token from a
 * field, so signIn must run before park. detailsFromCard and parkAgain hold the shared navigation,
 * and each waits with idleUntil for something on screen before tapping. Each stage is saved with
 * screenshot.
 */
package session

import account.Taps.pager
import account.Taps.shows
import account.Taps.top
import account.Taps.view
import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.AppDriver
import app.emailentry.EmailEntryDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.parkgenius.ParkGenius.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The active-session page and a session's details opened from its card: a validation code, the
 * receipts and their address, stopping; parking again in one tap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class SessionPagesTest {
    /**
     * Empty until a test signs in; each request below sends whatever this holds at the moment of
     * the call.
     */
    private var token = ""

    /**
     * Created on first read, which happens inside park, so the card belongs to the user signed in
     * by then. JUnit builds a new test instance for each test, so each test pays with its own
     * card.
     */
    private val card by lazy {
        AppDriver.id(AppDriver.post("v1/payments/cards", """{"number":"4242424242424242","month":12,"year":30,"cvv":"123","zip":"28202"}""", token))
    }

    @Before fun start() { AppDriver.startBackend() }

    @After fun stop() {
        // Drops the values file set by parkTwiceAlike so the quick-park setting does not carry
        // over into later tests run in the same JVM.
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY)
        AppDriver.stopBackend()
    }

    /** A session of [minutes] in the zone, paid by a card, bought through the stand-in: its id. */
    private fun park(zoneId: Int = 101, minutes: Int = 60, vehicleId: String? = null): String {
        // The vehicle key is added, unquoted, only when a vehicle is given: zone 102, 60 minutes
        // and vehicle 7 give {"zoneId":102,"duration":60,"vehicleId":7}.
        val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":$zoneId,"duration":$minutes${vehicleId?.let { ",\"vehicleId\":$it" } ?: ""}}""", token))
        // Buys the quote with the lazy card and returns the new session's id.
        return AppDriver.id(AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"card","card_id":$card}""", token))
    }

    private fun sessionsList(pager: Activity) = pager.findViewById<RecyclerView>(R.id.activeSessionsList)

    /** The pager's session page, and the details its session card opens. */
    private fun detailsFromCard(): Pair<Activity, Activity> {
        val pager = pager(1)
        // Taps count once the card's clock has ticked (the time left shows).
        assertTrue(AppDriver.idleUntil(8000) { shows(sessionsList(pager), "min left") })
        // With a single session there is a single card, so the first match is the one just bought.
        sessionsList(pager).findViewById<View>(R.id.sessionCard).performClick()
        // Fails the test outright if the tap started no activity.
        val a = AppDriver.followStartedActivity()!!
        // Waits until the validation row is shown, so the steps that follow find its views laid
        // out.
        assertTrue(AppDriver.idleUntil { top(a) == "ParkingHistoryController" && view(a).findViewById<View>(R.id.validationRow).isShown })
        return pager to a
    }

    @Test fun detailsTakeAValidationCodeAndMailTheReceipts() {
        token = AppDriver.signIn("driver@example.com")
        val session = park()
        val (_, a) = detailsFromCard()
        assertTrue(AppDriver.idleUntil { shows(view(a), "Receipts go to driver@example.com") })
        AppDriver.screenshot(a, "session_details")
        val code = view(a).findViewById<EditText>(R.id.validationCodeEditText)
        // A rejected code shows its error on the input layout; the accepted code is then typed
        // into the same field.
        code.setText("NOPE")
        view(a).findViewById<View>(R.id.validationApplyButton).performClick()
        val layout = view(a).findViewById<TextInputLayout>(R.id.validationTextInputLayout)
        assertTrue(AppDriver.idleUntil { layout.error == "Invalid validation code" })
        AppDriver.screenshot(a, "session_details_wrong_code")
        code.setText("HALFOFF")
        view(a).findViewById<View>(R.id.validationApplyButton).performClick()
        // Checked on the server's copy of the session, so the code is known to have been saved and
        // not only shown.
        assertTrue(AppDriver.idleUntil { AppDriver.get("v1/sessions/$session", token).contains("\"validation_code\":\"HALFOFF\"") })
        assertTrue(AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == "Validation code applied." })
        view(a).findViewById<View>(R.id.receiptsButton).performClick()
        assertTrue(AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == "Receipts sent to your email address." })
    }

    @Test fun receiptsAskForAnAddressWhereThereIsNone() {
        // Signing in by phone leaves the user with no email address, so the page asks for one.
        token = AppDriver.signIn("+17045550100", "PHONE")
        park()
        val (_, a) = detailsFromCard()
        assertTrue(AppDriver.idleUntil { shows(view(a), "Add an email address for your receipts.") })
        view(a).findViewById<View>(R.id.receiptsButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as EmailEntryDialog
        assertTrue(dialog.isShowing)
        AppDriver.idleUntil(300)
        // An empty address is refused in the dialog.
        dialog.findViewById<View>(R.id.buttonConfirm).performClick()
        AppDriver.idleUntil(300)
        assertEquals("Enter a valid email address.", dialog.findViewById<TextInputLayout>(R.id.emailInputLayout).error)
        AppDriver.screenshot(a, "session_email_entry", dialog)
        dialog.findViewById<EditText>(R.id.emailEditText).setText("phone.parker@example.com")
        AppDriver.idleUntil(600)
        dialog.findViewById<View>(R.id.buttonConfirm).performClick()
        // Waits up to 8000 for both to hold at once: the dialog closed and the receipts toast
        // shown.
        assertTrue(AppDriver.idleUntil(8000) { !dialog.isShowing && ShadowToast.getTextOfLatestToast() == "Receipts sent to your email address." })
        // The address typed in the dialog is now on the user's record, not only on the page.
        assertTrue(AppDriver.get("v1/users/me", token).contains("phone.parker@example.com"))
        assertTrue(AppDriver.idleUntil { shows(view(a), "Receipts go to phone.parker@example.com") })
        AppDriver.screenshot(a, "session_details_email")
    }

    @Test fun stoppedSessionLeavesTheActiveList() {
        token = AppDriver.signIn("driver@example.com")
        park()
        val (pager, a) = detailsFromCard()
        view(a).findViewById<View>(R.id.stopParkingButton).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        AppDriver.screenshot(a, "session_stop_confirm", confirm)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The stop button hiding is taken as the sign that the session has ended.
        assertTrue(AppDriver.idleUntil(8000) { !view(a).findViewById<View>(R.id.stopParkingButton).isShown })
        assertEquals("Parking stopped.", ShadowToast.getTextOfLatestToast())
        AppDriver.screenshot(a, "session_stopped")
        // Back must finish the details page before the test returns to the session page and reads
        // its list again.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        AppDriver.returnTo(pager)
        assertTrue(AppDriver.idleUntil(8000) { shows(sessionsList(pager), "no active parking sessions") })
        assertFalse(shows(sessionsList(pager), "1001"))
    }

    /** Two sessions alike (zone 1002, one vehicle, [minutes] each, [extra] more bought for each). */
    private fun parkTwiceAlike(minutes: Int, extra: Int = 0) {
        // Writes a values file that turns quick park on; FirebaseRemoteConfig reads the file named
        // by this property on each fetch, and stop() clears the property.
        File.createTempFile("remote-settings", ".json").apply {
            writeText("""{"quick_park_enabled": true}""")
            deleteOnExit()
            System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, path)
        }
        token = AppDriver.signIn("regular@example.com")
        // Both sessions use this vehicle, so they match in zone, vehicle and length.
        val vehicle = AppDriver.id(AppDriver.post("v1/vehicles",
            """{"license_plate_number":"QP1234","jurisdiction":{"name":"North Carolina","country_code":"US","subdivision":"US-NC"}}""", token))
        repeat(2) {
            val session = park(102, minutes, vehicle)
            if (extra > 0) {
                // An extension quote names the session instead of a zone. With (120, 30), each
                // session is bought for 120 minutes and then extended by 30.
                val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"sessionId":$session,"duration":$extra}""", token))
                AppDriver.post("v1/sessions/$session/extensions", """{"quote_id":$quote}""", token)
            }
        }
    }

    /** The page's "Park again" card tapped. */
    private fun parkAgain(): Activity {
        val pager = pager(1)
        assertTrue(AppDriver.idleUntil(8000) { pager.findViewById<View>(R.id.quickParkTime)?.isShown == true })
        AppDriver.screenshot(pager, "session_quick_park")
        var card: View = pager.findViewById(R.id.quickParkTime)
        // Climbs from the time label to the first ancestor with a click listener, which is the
        // view that takes the card's tap.
        while (!card.hasOnClickListeners()) card = card.parent as View
        card.performClick()
        return pager
    }

    @Test fun parkAgainQuotesAndOpensTheCheckout() {
        parkTwiceAlike(60)
        parkAgain()
        val checkout = AppDriver.followStartedActivity()!!
        assertTrue(AppDriver.idleUntil { top(checkout) == "ConfirmPaymentController" })
        AppDriver.idleUntil(1000)
        assertTrue(shows(view(checkout), "1002"))
        AppDriver.screenshot(checkout, "session_quick_park_checkout")
    }

    @Test fun parkAgainQuoteErrorShowsTheServersMessage() {
        // 120 minutes and 30 more: longer than the zone's rate sells at once.
        parkTwiceAlike(120, 30)
        val pager = parkAgain()
        assertTrue(AppDriver.idleUntil { shows(pager.window.decorView, "Bad request") })
        AppDriver.screenshot(pager, "session_quick_park_error")
        // No raw JSON may reach the screen: the page shows the message, not the response body it
        // came in.
        assertFalse(shows(pager.window.decorView, "{\""))
    }
}
