/*
 * Robolectric tests that drive the app through AppDriver. Each test starts with a fresh backend,
 * signs in a user who has a card, and parks at zone 1001 from the pager. pay confirms the
 * checkout, and sheet then finds the SMS form on whichever controller is on top. Each test checks
 * both the views and what the backend stored, read back over HTTP with the user's token. stop
 * clears the remote-config system property that the review test sets.
 */
package app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.review.AppReviewBottomSheet
import app.review.AppReviewPreferences
import app.sms.LocationHistoryController
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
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
import parking.reducer.EntryFragment
import java.io.File

/**
 * After paying on the create-session screen: the SMS preferences of a zone that sends SMS, and the
 * app review prompt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AfterPaymentTest {
    @Before fun start() { AppDriver.startBackend() }

    @After fun stop() {
        AppDriver.stopBackend()
        // System properties are global to the JVM, so without this the review test's values file
        // would stay set for later tests in the same process.
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY)
    }

    @Test fun smsPreferencesAfterPayingReachTheStandIn() {
        val token = signInWithCard()
        val a = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), "1001")
        pay(a)
        // Shown, and done loading the stored preferences and the user's number.
        assertTrue(AppDriver.idleUntil(8000) { sheet(a)?.isShown == true && sheet(a)!!.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE })
        AppDriver.screenshot(a, "sms_preferences")

        sheet(a)!!.findViewById<View>(R.id.selectCountryLayout).performClick()
        assertTrue(AppDriver.idleUntil { AppDriver.withText(a.window.decorView, "Canada").any { it.isShown } })
        AppDriver.screenshot(a, "sms_country_list")
        var row = AppDriver.withText(a.window.decorView, "Canada").first { it.isShown }
        // The loop climbs from the matched text view to the list's direct child, which is the row
        // the click is performed on.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        // Waiting for "Canada" to disappear shows that the country list has closed before the form
        // is filled in.
        assertTrue(AppDriver.idleUntil { AppDriver.withText(a.window.decorView, "Canada").none { it.isShown } })

        sheet(a)!!.apply {
            findViewById<EditText>(R.id.phoneNumberEditText).setText("4165550123")
            findViewById<SwitchCompat>(R.id.swReceipts).performClick()
            findViewById<SwitchCompat>(R.id.swReminders).performClick()
        }
        // A typed number gives the form its white background.
        assertEquals(Color.WHITE, (sheet(a)!!.background as ColorDrawable).color)
        AppDriver.screenshot(a, "sms_preferences_filled")
        sheet(a)!!.findViewById<View>(R.id.btnConfirm).performClick()
        // Saved: the sheet closes and the create-session screen is back.
        assertTrue(AppDriver.idleUntil(5000) { AppDriver.topController(a) is EntryFragment })
        AppDriver.screenshot(a, "sms_saved")
        val stored = AppDriver.get("v1/users/me/sms_preferences", token)
        // The phone is stored exactly as typed, and "+1" is the country code that goes with the
        // Canada row picked above.
        assertEquals("""{"phone":"4165550123","country_code":"+1","receipts_enabled":true,"reminders_enabled":true}""", stored)
    }

    @Test fun smsNumberMissingShowsItsErrorAndCancelCloses() {
        val token = signInWithCard()
        val a = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), "1001")
        pay(a)
        assertTrue(AppDriver.idleUntil(8000) { sheet(a)?.isShown == true })
        // The number field is left empty here, so the sheet stays open with its error instead of
        // saving.
        sheet(a)!!.findViewById<View>(R.id.btnConfirm).performClick()
        val error = { AppDriver.withText(a.window.decorView, "Enter a mobile number for SMS.").any { it.isShown } }
        assertTrue(AppDriver.idleUntil { error() })
        AppDriver.screenshot(a, "sms_number_missing")
        assertTrue(sheet(a)!!.isShown)

        sheet(a)!!.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(AppDriver.idleUntil { AppDriver.topController(a) is EntryFragment })
        AppDriver.screenshot(a, "sms_cancelled")
        // The stored body has no phone key and both flags false, so cancelling saved no number and
        // left both kinds of SMS off.
        assertEquals("""{"receipts_enabled":false,"reminders_enabled":false}""", AppDriver.get("v1/users/me/sms_preferences", token))
    }

    @Test fun appReviewShowsAfterEnoughSessions() {
        // The temp JSON file's path is set before any activity launches in this test. deleteOnExit
        // removes the file when the JVM exits.
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, File.createTempFile("remote-settings", ".json")
            .apply { writeText("""{"app_reviews_enabled": true}"""); deleteOnExit() }.path)
        val token = signInWithCard()
        // Parked twice before, bought through the stand-in.
        val card = AppDriver.id(AppDriver.get("v1/payments/cards", token))
        // Each loop quotes zone 101 for 60 minutes and then buys that quote with the card, which
        // gives the user two earlier sessions.
        repeat(2) {
            val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":101,"duration":60}""", token))
            AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"card","card_id":$card}""", token)
        }
        // The first session here asks for the zone's SMS preferences, which take precedence.
        val a = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), "1001")
        pay(a)
        assertTrue(AppDriver.idleUntil(8000) { sheet(a)?.isShown == true })
        sheet(a)!!.findViewById<EditText>(R.id.phoneNumberEditText).setText("7045550123")
        sheet(a)!!.findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(AppDriver.idleUntil(5000) { AppDriver.topController(a) is EntryFragment })

        // Back closes it; parking there again asks for a review.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        // launch pauses and stops the previously shown activity. The session paid from b is the
        // user's fourth.
        val b = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), "1001")
        pay(b)
        // The button is looked up afresh on every call, because the top controller changes while
        // the test polls.
        val review = { (AppDriver.topController(b) as? AppReviewBottomSheet)?.view?.findViewById<View>(R.id.reviewYesButton) }
        assertTrue(AppDriver.idleUntil(8000) { review()?.isShown == true })
        AppDriver.screenshot(b, "app_review")
        review()!!.performClick()
        // Rating opens the store listing; the answer and the time asked are kept, and the sheet closes.
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("market://details?id=" + b.packageName, store.data.toString())
        assertTrue(AppDriver.idleUntil { AppDriver.topController(b) is EntryFragment })
        val user = AppDriver.id(AppDriver.get("v1/users/me", token))
        // This is the same preferences file that signIn writes the access token into. The key is
        // "appreview_user_reviewed" followed by the user's id.
        val prefs = b.getSharedPreferences(b.packageName + "_preferences", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("appreview_user_reviewed$user", false))
        assertTrue(AppReviewPreferences(prefs).getLastAskedInstant() > 0)
    }

    /** Signs in a user who has a card, added through the stand-in; answers the access token. */
    private fun signInWithCard(): String {
        val token = AppDriver.signIn("parker@example.com")
        // The card is posted with the user's bearer token, so it belongs to the signed-in user.
        AppDriver.post("v1/payments/cards", """{"number":"4242424242424242","month":12,"year":30,"cvv":"123","zip":"28202"}""", token)
        return token
    }

    /** On the create-session screen: space 12, an hour, the checkout and its confirm button. */
    private fun pay(a: Activity) {
        AppDriver.spaceForAnHour(a)
        // The lambda is evaluated again on each poll, because the checkout is pushed onto
        // EntryFragment's child router later.
        val checkout = { (AppDriver.topController(a) as? EntryFragment)?.childRouter?.backstack?.lastOrNull()?.controller }
        // A non-null paymentItem means the payment method has loaded, so confirming will not fire
        // before there is a way to pay.
        assertTrue(AppDriver.idleUntil(8000) { checkout()?.javaClass?.simpleName == "ConfirmPaymentController" && checkout()?.view?.findViewById<PaymentSelector>(R.id.paymentSelector)?.paymentItem != null })
        // With no condition given, this runs the looper for the full second, and its false result
        // is ignored.
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "after_pay_checkout")
        // The click goes to the LoadingButton's inner button, not to the wrapper.
        checkout()!!.view!!.findViewById<LoadingButton>(R.id.confirmButton).button.performClick()
    }

    /** The SMS sheet, once the screen for it is on top. */
    private fun sheet(a: Activity): View? = (AppDriver.topController(a) as? LocationHistoryController)?.view?.findViewById(R.id.rootLayout)
}
