package app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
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
import org.robolectric.shadows.ShadowDialog
import parking.reducer.EntryFragment
import java.io.File
import java.time.Duration
import java.time.OffsetDateTime

/**
 * The create-session screen as the map's zone sheet opens it ("Park here"): a space zone's spaces,
 * a plate zone's vehicles, another zone typed in, the classic and v3 duration pickers, the quote
 * and the zone's information.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class CreateSessionTest {
    private lateinit var token: String

    @Before fun start() {
        AppDriver.startBackend()
        token = AppDriver.signIn("driver@example.com")
    }

    @After fun stop() {
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY)
        AppDriver.stopBackend()
    }

    @Test fun spacePickerPagesAndTypedSpaceShowsNoticeAndPolicy() {
        val a = parkHere("1001", R.id.spacePicker)
        val spaces = list(a, R.id.spacePicker)
        assertTrue(AppDriver.idleUntil { spaces.adapter!!.itemCount == 100 })
        AppDriver.screenshot(a, "create_space_picker")
        // Scrolled to its end, the picker asks for the next page of the zone's 130 spaces.
        spaces.scrollBy(100_000, 0)
        assertTrue(AppDriver.idleUntil { spaces.adapter!!.itemCount == 120 })

        enter(a, R.id.hiddenSpaceText, "14")
        // The space's rate and its availability are in.
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.ratePicker)?.isShown == true && view(a).findViewById<View>(R.id.spaceNotificationButton).isShown })
        passMessages()
        // The space's button opens its policy link and shows its notice again.
        view(a).findViewById<View>(R.id.spaceNotificationButton).performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://parking.example.com/policies/tryon-ev", opened.dataString)
        // The banners queued before it (the zone's, the picker's hint) have their time first.
        assertTrue(AppDriver.idleUntil { passMessages(1); hasText(a.window.decorView, "Space 14 is for electric vehicles while charging.") })
        AppDriver.screenshot(a, "create_space_notice")
    }

    @Test fun unknownOrClosedSpaceStaysOnSpaceEntry() {
        val a = parkHere("1001", R.id.hiddenSpaceText)
        passMessages()
        enter(a, R.id.hiddenSpaceText, "999")
        val error = { view(a).findViewById<TextView>(R.id.errorView) }
        assertTrue(AppDriver.idleUntil { error().isShown })
        AppDriver.screenshot(a, "create_space_unknown")
        assertEquals("This space does not exist.", error().text.toString())
        // The error takes the title's place and colours the typed number.
        assertEquals(0f, view(a).findViewById<View>(R.id.spaceTitleTextView).alpha)
        assertEquals(a.getColor(R.color.error), view(a).findViewById<TextView>(R.id.hiddenSpaceText).currentTextColor)

        enter(a, R.id.hiddenSpaceText, "13")
        assertTrue(AppDriver.idleUntil { hasText(a.window.decorView, "This space is not available right now.") })
        AppDriver.screenshot(a, "create_space_closed")
        assertTrue(view(a).findViewById<View>(R.id.hiddenSpaceText).isShown)
        assertEquals(null, entry(a).viewModel.getState().value!!.selectedSpace)
    }

    @Test fun plateZoneAddsFirstVehicleOnceAndSelectsIt() {
        val a = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), "1002")
        // No vehicle yet: the vehicle editor opens by itself, with the zone's state.
        assertTrue(AppDriver.idleUntil(8000) { top(a) == "VehicleEditController" && view(a).findViewById<TextView>(R.id.textViewState).text.isNotEmpty() })
        AppDriver.idleUntil(1000)
        assertEquals("North Carolina", view(a).findViewById<TextView>(R.id.textViewState).text.toString())
        view(a).findViewById<EditText>(R.id.licensePlateEditText).setText("PARK42")
        AppDriver.screenshot(a, "create_vehicle_editor")
        view(a).findViewById<LoadingButton>(R.id.loadingButtonSave).button.performClick()
        // Back on the screen (the editor opened once), the new vehicle is selected and rated.
        assertTrue(AppDriver.idleUntil(8000) { top(a) == "EntryFragment" && view(a).findViewById<View>(R.id.ratePicker)?.isShown == true })
        AppDriver.idleUntil(500)
        assertEquals("EntryFragment", top(a)) // no second editor on top
        assertEquals("PARK42", entry(a).viewModel.getState().value!!.selectedVehicle!!.licensePlateNumber)
        AppDriver.screenshot(a, "create_vehicle_selected")

        // Changing the vehicle lists the user's vehicles.
        view(a).findViewById<View>(R.id.plateText).performClick()
        confirmDialog()
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.vehiclePicker)?.isShown == true })
        AppDriver.idleUntil(500)
        AppDriver.screenshot(a, "create_vehicle_picker")
        assertTrue(hasText(view(a).findViewById(R.id.vehiclePicker), "PARK42"))
    }

    @Test fun vehicleOverItsEntriesStaysOnVehicleEntry() {
        // The zone takes one session per vehicle; this one has had it.
        val vehicle = vehicle("ONCE1")
        val card = card()
        val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":102,"vehicleId":$vehicle,"duration":60}""", token))
        AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"card","card_id":$card}""", token)
        val a = parkHere("1002", R.id.vehiclePicker)
        clickText(view(a).findViewById(R.id.vehiclePicker), "ONCE1")
        assertTrue(AppDriver.idleUntil { hasText(a.window.decorView, "This vehicle has reached the most entries allowed in this zone.") })
        AppDriver.screenshot(a, "create_vehicle_refused")
        assertTrue(view(a).findViewById<View>(R.id.vehiclePicker).isShown)
        assertEquals(null, entry(a).viewModel.getState().value!!.rate)
    }

    @Test fun changedZoneClosedThenSeveralAndPicked() {
        vehicle("RAL1")
        val a = parkHere("1001", R.id.hiddenSpaceText)
        view(a).findViewById<View>(R.id.zoneText).performClick()
        confirmDialog()
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.hiddenZoneText)?.isShown == true })
        passMessages()

        // A closed zone shows its required notices and stays on zone entry.
        enter(a, R.id.hiddenZoneText, "1003")
        val error = { view(a).findViewById<TextView>(R.id.errorView) }
        assertTrue(AppDriver.idleUntil { error()?.isShown == true })
        AppDriver.screenshot(a, "create_zone_closed")
        assertEquals("This zone is closed right now.", error().text.toString())
        assertTrue(hasText(a.window.decorView, "This lot is closed until further notice."))
        passMessages()

        // Two zones are numbered 1002: the dialog offers both and the one picked is used.
        enter(a, R.id.hiddenZoneText, "1002")
        assertTrue(AppDriver.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog().findViewById<View>(R.id.zoneMultliZoneListView) != null })
        val dialog = ShadowDialog.getLatestDialog()
        val options = dialog.findViewById<ListView>(R.id.zoneMultliZoneListView)
        assertTrue(hasText(dialog.window!!.decorView, "Several zones are numbered 1002"))
        val raleigh = (0 until options.count).first { hasText(options.getChildAt(it), "Raleigh") }
        options.performItemClick(options.getChildAt(raleigh), raleigh, options.getItemIdAtPosition(raleigh))
        AppDriver.idleUntil(300)
        AppDriver.screenshot(a, "create_zone_multi", dialog)
        dialog.findViewById<Button>(R.id.buttonConfirm).performClick()
        assertTrue(AppDriver.idleUntil(8000) { view(a).findViewById<View>(R.id.vehiclePicker)?.isShown == true })
        AppDriver.idleUntil(500)
        AppDriver.screenshot(a, "create_zone_picked")
        assertEquals(201L, entry(a).viewModel.getState().value!!.selectedZone!!.id)
        assertEquals("Fayetteville Street", view(a).findViewById<TextView>(R.id.zoneTitleTextView).text.toString())
        // Its rate is one 2-hour shortcut: picking the vehicle asks for that quote and opens the checkout.
        clickText(view(a).findViewById(R.id.vehiclePicker), "RAL1")
        assertTrue(AppDriver.idleUntil(8000) { checkout(a)?.javaClass?.simpleName == "ConfirmPaymentController" })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "create_zone_picked_checkout")
        assertTrue(hasText(checkout(a)!!.view!!, "Fayetteville Street") && hasText(checkout(a)!!.view!!, "$3.35"))
    }

    @Test fun classicPickerStepsThroughIncrementsWithHintAndLimit() {
        val a = parkHere("1001", R.id.hiddenSpaceText)
        passMessages(4)
        enter(a, R.id.hiddenSpaceText, "12")
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.ratePicker)?.isShown == true })
        val hint = "Use - and + to choose how long to park, or tap a shortcut."
        assertTrue(AppDriver.idleUntil { hasText(a.window.decorView, hint) })
        AppDriver.screenshot(a, "create_duration_hint")
        // Each + is one 15-minute block of 0.75; touching the picker takes the hint away.
        val plus = AppDriver.withText(view(a).findViewById(R.id.ratePicker), "+").single()
        repeat(3) { plus.performClick() }
        AppDriver.idleUntil(300)
        assertTrue(!hasText(a.window.decorView, hint))
        assertEquals("45 mins", view(a).findViewById<TextView>(R.id.durationTextFor).text.toString())
        assertTrue(hasText(view(a).findViewById(R.id.parkButton), "$2.25"))
        AppDriver.screenshot(a, "create_duration_45min")
        // Up to the rate's 4 hours (fee capped at 12.00); one more shows the limit.
        repeat(14) { plus.performClick() }
        assertTrue(AppDriver.idleUntil { hasText(a.window.decorView, "Maximum time reached") })
        assertTrue(hasText(view(a).findViewById(R.id.parkButton), "$12.00"))
        AppDriver.screenshot(a, "create_duration_max")
        // A shortcut moves the picker to its duration and price.
        clickText(view(a).findViewById(R.id.shortcutPicker), "2 hours")
        AppDriver.idleUntil(300)
        assertTrue(hasText(view(a).findViewById(R.id.ratePicker), "2 h 00 min"))
        assertTrue(hasText(view(a).findViewById(R.id.parkButton), "$6.00"))
    }

    @Test fun v3PickerCountsHoursAndMinutesAndOpensItsPickerDialog() {
        val settings = File("target/v3-ratepicker.properties").apply { writeText("is_app_using_v3_ratepicker=true\n") }
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, settings.absolutePath)
        val a = parkHere("1001", R.id.hiddenSpaceText)
        passMessages(4)
        enter(a, R.id.hiddenSpaceText, "12")
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.minutesCounter)?.isShown == true })
        assertTrue(AppDriver.idleUntil { hasText(a.window.decorView, "Set the hours and minutes to park, or tap a shortcut.") })
        val hours = view(a).findViewById<View>(R.id.hoursCounter)
        val minutes = view(a).findViewById<View>(R.id.minutesCounter)
        // It starts at the rate's first block, 15 minutes; + adds a block, or an hour.
        assertEquals("15", minutes.findViewById<TextView>(R.id.counterValue).text.toString())
        minutes.findViewById<View>(R.id.incrementButton).performClick()
        hours.findViewById<View>(R.id.incrementButton).performClick()
        AppDriver.idleUntil(300)
        assertEquals("1", hours.findViewById<TextView>(R.id.counterValue).text.toString())
        assertEquals("30", minutes.findViewById<TextView>(R.id.counterValue).text.toString())
        assertTrue(hasText(view(a).findViewById(R.id.parkButton), "$4.50"))
        AppDriver.screenshot(a, "create_v3_picker")
        // A shortcut sets both counters.
        clickText(view(a).findViewById(R.id.v3ratePickerShortcutPicker), "2 hours")
        AppDriver.idleUntil(300)
        assertEquals("2", hours.findViewById<TextView>(R.id.counterValue).text.toString())
        assertEquals("0", minutes.findViewById<TextView>(R.id.counterValue).text.toString())
        assertTrue(hasText(view(a).findViewById(R.id.parkButton), "$6.00"))
        // The minutes value opens the picker dialog of the rate's steps.
        minutes.findViewById<View>(R.id.counterValue).performClick()
        assertTrue(AppDriver.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        AppDriver.screenshot(a, "create_v3_picker_dialog", ShadowDialog.getLatestDialog())
        assertEquals(listOf("0", "15", "30", "45", "60"), ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.numberPicker).displayedValues.toList())
    }

    @Test fun quoteOpensCheckoutAndExpiredQuoteRatesTheSpaceAgain() {
        val card = card()
        val a = parkHere("1001", R.id.hiddenSpaceText)
        enter(a, R.id.hiddenSpaceText, "12")
        assertTrue(AppDriver.idleUntil { view(a).findViewById<View>(R.id.shortcutPicker)?.isShown == true })
        clickText(view(a).findViewById(R.id.shortcutPicker), "2 hours")
        view(a).findViewById<LoadingButton>(R.id.parkButton).button.performClick()
        // The checkout shows the stand-in's quote: zone, space, 2 hours at 6.00 plus the 0.35 fee.
        assertTrue(AppDriver.idleUntil(8000) { checkout(a)?.javaClass?.simpleName == "ConfirmPaymentController" && checkout(a)?.view?.findViewById<PaymentSelector>(R.id.paymentSelector)?.paymentItem != null })
        AppDriver.idleUntil(1000)
        passMessages()
        AppDriver.screenshot(a, "create_quote_checkout")
        val quoteId = checkout(a)!!.args.getLong("quote_id")
        val quote = AppDriver.get("v1/parking/quotes/$quoteId", token)
        val time = { field: String -> OffsetDateTime.parse(Regex("\"$field\":\"([^\"]+)\"").find(quote)!!.groupValues[1]) }
        assertEquals(120, Duration.between(time("startTime"), time("endTime")).toMinutes())
        val pay = checkout(a)!!.view!!
        assertTrue(hasText(pay, "1001") && hasText(pay, "12") && hasText(pay, "$6.35"))

        // Paid meanwhile elsewhere, the quote is no longer good: after the checkout's notice the
        // screen rates the space again. (The checkout's way back closes the activity meanwhile.)
        AppDriver.post("v1/sessions", """{"quote_id":$quoteId,"payment_type":"card","card_id":$card}""", token)
        val rated = entry(a).viewModel.getState().value!!.rate!!
        pay.findViewById<LoadingButton>(R.id.confirmButton).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        AppDriver.screenshot(a, "create_quote_expired", ShadowDialog.getLatestDialog())
        assertTrue(hasText(ShadowDialog.getLatestDialog().window!!.decorView, "Quote expired"))
        confirmDialog()
        assertTrue(AppDriver.idleUntil(8000) { entry(a).viewModel.getState().value!!.rate.let { it != null && it !== rated } })
        assertEquals("12", entry(a).viewModel.getState().value!!.selectedSpace!!.number)
    }

    @Test fun zoneInfoButtonOpensZoneInformation() {
        val a = parkHere("1001", R.id.hiddenSpaceText)
        view(a).findViewById<View>(R.id.infoButton).apply { assertTrue(isShown) }.performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "ZoneDetailFragment" })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "create_zone_info")
        assertTrue(hasText(view(a), "Tryon Street Garage") && hasText(view(a), "201 S Tryon St"))
    }

    /** The checkout's top screen, which the create-session screen hosts in its own router. */
    private fun checkout(a: Activity) = entry(a).childRouter?.backstack?.lastOrNull()?.controller

    /** A card of the user's, added on the stand-in; answers its id. */
    private fun card() = AppDriver.id(AppDriver.post("v1/payments/cards", """{"number":"4242424242424242","month":12,"year":30,"cvv":"123","zip":"28202"}""", token))

    /** A vehicle of the user's, added on the stand-in; answers its id. */
    private fun vehicle(plate: String) = AppDriver.id(AppDriver.post("v1/vehicles",
        """{"license_plate_number":"$plate","jurisdiction":{"name":"North Carolina","country_code":"US","subdivision":"US-NC"}}""", token))

    private fun confirmDialog() {
        assertTrue(AppDriver.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun top(a: Activity) = AppDriver.topController(a)?.javaClass?.simpleName

    private fun clickText(root: View, text: String) {
        var v: View = AppDriver.withText(root, text).first()
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** Lets the messages on top of the screen time out. */
    private fun passMessages(seconds: Long = 8) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Park here on [zone]: the create-session screen, once it shows [field]. */
    private fun parkHere(zone: String, field: Int): Activity {
        val a = AppDriver.parkHere(AppDriver.launch(PagerActivity::class.java), zone)
        assertTrue(AppDriver.idleUntil(8000) { view(a).findViewById<View>(field)?.isShown == true })
        AppDriver.idleUntil(500)
        return a
    }

    /** Types [text] in the step's field and presses the keyboard's Done. */
    private fun enter(a: Activity, field: Int, text: String) {
        view(a).findViewById<EditText>(field).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
    }

    private fun entry(a: Activity) = AppDriver.topController(a) as EntryFragment

    private fun view(a: Activity) = (AppDriver.topController(a) as Controller).view!!

    private fun list(a: Activity, picker: Int) = view(a).findViewById<View>(picker).findViewById<RecyclerView>(R.id.recyclerView)

    private fun hasText(root: View, text: String) = AppDriver.withText(root, text).isNotEmpty()
}
