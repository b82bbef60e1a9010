package app

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.sms.LocationHistoryController
import com.bluelinelabs.conductor.Controller
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import parking.reducer.EntryFragment

/**
 * Parking a car as a signed-in user: the create-session screen the map's "Park here" opens, a space,
 * a duration, the quote, payment by card, and the session on the active-session page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class ParkFlowTest {
    @Before fun start() { AppDriver.startBackend() }

    @After fun stop() { AppDriver.stopBackend() }

    @Test fun parkInSpaceZonePayByCard() {
        AppDriver.signIn("parker@example.com")
        val a = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), "1001")
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.hiddenSpaceText) != null })
        AppDriver.screenshot(a, "park_space")
        enter(a, R.id.hiddenSpaceText, "12")
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.shortcutPicker)?.isShown == true })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "park_duration")
        view(a).findViewById<View>(R.id.shortcutPicker).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        AppDriver.idleUntil(500)
        AppDriver.screenshot(a, "park_duration_1h")
        view(a).findViewById<LoadingButton>(R.id.parkButton).button.performClick()
        // No card: once the user's cards are in, the selector is hidden.
        assertTrue(AppDriver.idleUntil(8000) { checkout(a) == "ConfirmPaymentController" && checkoutView(a).findViewById<View>(R.id.paymentSelector).visibility == View.GONE })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "park_checkout")

        // No card yet: the button sets up a payment method; the sheet offers a card.
        checkoutView(a).findViewById<LoadingButton>(R.id.confirmButton).button.performClick()
        AppDriver.idleUntil(500)
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Credit card")
        assertTrue(AppDriver.idleUntil { checkout(a) == "AddCardController" })
        AppDriver.idleUntil(500)
        checkoutView(a).apply {
            findViewById<EditText>(R.id.cardNumberInput).setText("4242424242424242")
            findViewById<EditText>(R.id.expiryInput).setText("12/30")
            findViewById<EditText>(R.id.cvvInput).setText("123")
            findViewById<EditText>(R.id.zipInput).setText("28202")
        }
        AppDriver.screenshot(a, "park_add_card")
        checkoutView(a).findViewById<LoadingButton>(R.id.saveButton).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { checkout(a) == "ConfirmPaymentController" })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "park_checkout_card")
        // The new card is not preselected: it is picked from the payment list.
        checkoutView(a).findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(AppDriver.idleUntil(5000) { checkout(a) == "PaymentListController" && hasText(checkoutView(a), "4242") })
        AppDriver.idleUntil(1500)
        AppDriver.screenshot(a, "park_payment_list")
        clickText(checkoutView(a), "4242")
        assertTrue(AppDriver.idleUntil(5000) { checkout(a) == "ConfirmPaymentController" })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "park_checkout_card2")
        checkoutView(a).findViewById<LoadingButton>(R.id.confirmButton).button.performClick()
        // Paid: zone 1001 sends SMS, so its SMS sheet follows (AfterPaymentTest).
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.topController(a) is LocationHistoryController })

        // Back on the pager, the active-session page lists the new session.
        val pager = AppDriver.launch(PagerActivity::class.java)
        val list = pager.findViewById<RecyclerView>(R.id.activeSessionsList)
        val listed = AppDriver.idleUntil(8000) { hasText(list, "Space 12") }
        AppDriver.screenshot(pager, "park_active_session")
        assertTrue(listed)
    }

    @Test fun addTimeExtendsSession() {
        val token = AppDriver.signIn("parker@example.com")
        // An hour in zone 1001, paid by card, bought through the stand-in.
        val card = AppDriver.id(AppDriver.post("v1/payments/cards", """{"number":"4242424242424242","month":12,"year":30,"cvv":"123","zip":"28202"}""", token))
        val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":101,"duration":60}""", token))
        val session = AppDriver.id(AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"card","card_id":$card}""", token))
        val pager = AppDriver.launch(PagerActivity::class.java)
        val list = pager.findViewById<RecyclerView>(R.id.activeSessionsList)
        // Taps count once the card's clock has ticked (the time left shows).
        assertTrue(AppDriver.idleUntil(8000) { hasText(list, "1001") && hasText(list, "min left") })
        // The session card's "Add time" opens the add-time sheet in the controller activity.
        ArrayList<View>().also { list.findViewsWithText(it, "Add time", View.FIND_VIEWS_WITH_TEXT) }.first { it.isShown }.performClick()
        val a = AppDriver.followStartedActivity(5000)!!
        assertTrue(AppDriver.idleUntil { AppDriver.topController(a)?.javaClass?.simpleName == "PaymentMethodController" && view(a).findViewById<View>(R.id.shortcutPicker).findViewById<RecyclerView>(R.id.recyclerView).childCount > 0 })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "park_add_time")
        view(a).findViewById<View>(R.id.shortcutPicker).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        AppDriver.idleUntil(500)
        view(a).findViewById<View>(R.id.buttonConfirm).performClick()
        assertTrue(AppDriver.idleUntil(5000) { AppDriver.topController(a)?.javaClass?.simpleName == "ConfirmPaymentController" && view(a).findViewById<PaymentSelector>(R.id.paymentSelector).paymentItem != null })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "park_add_time_checkout")
        view(a).findViewById<LoadingButton>(R.id.confirmButton).button.performClick()
        // Paid as the session was (its card): the session now holds the second purchase.
        val bought = { Regex("\"quote_id\"").findAll(AppDriver.get("v1/sessions/$session", token)).count() }
        assertTrue(AppDriver.idleUntil(8000) { bought() == 2 })
        // The sheet closes once the checkout reports the success, and the activity with it.
        assertTrue(AppDriver.idleUntil { AppDriver.topController(a) == null && a.isFinishing })
    }

    /** Types [text] in the step's field and presses the keyboard's Done. */
    private fun enter(a: Activity, field: Int, text: String) {
        view(a).findViewById<EditText>(field).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
    }

    /** The top screen of the checkout, which the create-session screen hosts in its own router. */
    private fun checkout(a: Activity) = (AppDriver.topController(a) as? EntryFragment)?.childRouter?.backstack?.lastOrNull()?.controller?.javaClass?.simpleName

    private fun checkoutView(a: Activity) = (AppDriver.topController(a) as EntryFragment).childRouter!!.backstack.last().controller.view!!

    private fun hasText(root: View, text: String) =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    private fun clickText(root: View, text: String) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var v: View = found.single()
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    private fun view(a: Activity) = (AppDriver.topController(a) as Controller).view!!
}
