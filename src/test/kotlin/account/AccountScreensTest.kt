/*
 * Drives the account screens through the app under Robolectric. Each test opens one account entry
 * and checks both what the screen shows and what the backend stored, through get and post with the
 * signed-in token. Every test starts the backend and signs in first, then stops the backend after.
 * Tests that need other remote settings write them to a temp file before opening the screen.
 * Screenshots capture the visible states that are checked.
 */
package account

import account.Taps.fromAccount
import account.Taps.list
import account.Taps.shows
import account.Taps.tap
import account.Taps.texts
import account.Taps.top
import account.Taps.view
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.AppDriver
import app.feedback.ui.FeedbackDialog
import app.ui.dialog.LocaleHelper
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import support.SupportFragment

/**
 * The account page's screens, each opened by its entry on the pager's account page, for a user
 * signed in against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AccountScreensTest {
    /**
     * This is empty until start signs in. Every get and post to the backend carries it, and the
     * deleted-account test checks that it then fails.
     */
    private var token = ""

    /**
     * The backend runs before signIn, and each test gets a fresh token.
     */
    @Before fun start() {
        AppDriver.startBackend()
        token = AppDriver.signIn("account.parker@example.com")
    }

    @After fun stop() {
        // Cleared so that remote settings written by one test do not reach the next one.
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY)
        AppDriver.stopBackend()
    }

    /** The remote settings' answer for this test. */
    private fun remoteSettings(json: String) {
        // The temp file is removed when the JVM exits. Tests call this before fromAccount, so the
        // screen reads these values.
        val file = File.createTempFile("remote-settings", ".json").apply { writeText(json); deleteOnExit() }
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, file.path)
    }

    /**
     * Adds a vehicle through the toolbar, the jurisdiction search and save, then expects it in the
     * list with its jurisdiction.
     */
    @Test fun addedVehicleShowsInList() {
        val a = fromAccount("Vehicles")
        // The list has loaded: none yet.
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleListFragment" && AppDriver.withText(view(a), "Nothing here yet").any { it.isShown } })
        // The add action is in the toolbar menu, so the test checks that it is shown before
        // triggering it.
        val toolbar = view(a).findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.isShown && toolbar.menu.findItem(R.id.action_add_vehicle).isVisible)
        // performIdentifierAction runs the item's action as a tap on it would, with no flags.
        toolbar.menu.performIdentifierAction(R.id.action_add_vehicle, 0)
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleEditController" })
        view(a).findViewById<EditText>(R.id.licensePlateEditText).setText("ABC123")
        view(a).findViewById<View>(R.id.stateProvince).performClick()
        // Waits for rows before typing, so the filter below narrows a loaded list.
        assertTrue(AppDriver.idleUntil { top(a) == "JurisdictionSearchController" && list(a, R.id.jurisdictionList).childCount > 0 })
        // The search narrows the list to the jurisdictions it names.
        view(a).findViewById<EditText>(R.id.jurisdictionSearchText).setText("Ont")
        // The whole list must equal this one entry, so no other jurisdiction may match "Ont".
        assertTrue(AppDriver.idleUntil { texts(list(a, R.id.jurisdictionList)) == listOf("Ontario") })
        AppDriver.screenshot(a, "account_jurisdiction_search")
        // The first and only row is Ontario.
        list(a, R.id.jurisdictionList).getChildAt(0).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleEditController" })
        AppDriver.screenshot(a, "account_add_vehicle")
        // LoadingButton wraps a button, and the click goes to that inner button.
        view(a).findViewById<LoadingButton>(R.id.loadingButtonSave).button.performClick()
        // The save reaches the backend and the list reloads, so this wait is longer. The row must
        // show both the plate and the jurisdiction name.
        assertTrue(AppDriver.idleUntil(8000) { top(a) == "VehicleListFragment" && shows(list(a, R.id.vehicleList), "ABC123") && shows(list(a, R.id.vehicleList), "Ontario") })
        AppDriver.screenshot(a, "account_vehicles")
    }

    /** A vehicle of the user's, in North Carolina. */
    private fun vehicle(plate: String) = AppDriver.post("v1/vehicles",
        """{"license_plate_number":"$plate","jurisdiction":{"name":"North Carolina","country_code":"US","subdivision":"US-NC"}}""", token)

    /**
     * Creating the vehicle through the backend first means the list shows it on its first load.
     */
    @Test fun vehicleIsEditedThenDeleted() {
        vehicle("KEEP42")
        val a = fromAccount("Vehicles")
        assertTrue(AppDriver.idleUntil { shows(list(a, R.id.vehicleList), "KEEP42") })
        tap(list(a, R.id.vehicleList), "KEEP42")
        // A filled plate field shows that the edit screen loaded this vehicle rather than a blank
        // form.
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleEditController" && view(a).findViewById<EditText>(R.id.licensePlateEditText).text.toString() == "KEEP42" })
        view(a).findViewById<EditText>(R.id.nicknameEditText).setText("Van")
        AppDriver.screenshot(a, "account_edit_vehicle")
        view(a).findViewById<LoadingButton>(R.id.loadingButtonSave).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { top(a) == "VehicleListFragment" && shows(list(a, R.id.vehicleList), "Van") })
        // Checks that the backend stored the nickname, not only that the list shows it.
        assertTrue(AppDriver.get("v1/vehicles", token).contains("\"nickname\":\"Van\""))

        tap(list(a, R.id.vehicleList), "KEEP42")
        // Waits for the delete button to be shown, since the tap opens the same edit screen.
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleEditController" && view(a).findViewById<View>(R.id.loadingButtonDelete).isShown })
        view(a).findViewById<LoadingButton>(R.id.loadingButtonDelete).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { top(a) == "VehicleListFragment" && AppDriver.withText(view(a), "Nothing here yet").any { it.isShown } })
        // With its only vehicle deleted, the backend answers with an empty JSON array.
        assertEquals("[]", AppDriver.get("v1/vehicles", token))
    }

    /**
     * Saving a second vehicle with a plate already stored must fail and leave just one.
     */
    @Test fun plateAlreadyUsedIsNotSaved() {
        vehicle("ABC123")
        val a = fromAccount("Vehicles")
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleListFragment" })
        view(a).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_vehicle, 0)
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleEditController" })
        view(a).findViewById<EditText>(R.id.licensePlateEditText).setText("ABC123")
        view(a).findViewById<View>(R.id.stateProvince).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "JurisdictionSearchController" && shows(view(a), "North Carolina") })
        tap(list(a, R.id.jurisdictionList), "North Carolina")
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleEditController" })
        view(a).findViewById<LoadingButton>(R.id.loadingButtonSave).button.performClick()
        // The error text is searched for in the whole window rather than in the screen's own view.
        assertTrue(AppDriver.idleUntil(8000) { shows(a.window.decorView, "The vehicle could not be saved.") })
        AppDriver.screenshot(a, "account_vehicle_plate_used")
        // The failed save keeps the edit screen on top.
        assertEquals("VehicleEditController", top(a))
        // Exactly one occurrence of the plate in the stored vehicles shows that no duplicate was
        // added.
        assertEquals(1, Regex("ABC123").findAll(AppDriver.get("v1/vehicles", token)).count())
    }

    @Test fun profileKeepsTypedNamesAndPickedCountryAndSaves() {
        val a = fromAccount("Profile")
        // The user has loaded, and will not overwrite the names typed below.
        assertTrue(AppDriver.idleUntil { top(a) == "ProfileController" && view(a).findViewById<TextView>(R.id.userIdLabel).text.isNotEmpty() })
        view(a).findViewById<EditText>(R.id.firstNameEditText).setText("Pat")
        view(a).findViewById<EditText>(R.id.lastNameEditText).setText("Parker")
        view(a).findViewById<View>(R.id.selectCountryButton).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "CountryListController" && shows(view(a), "United Kingdom") })
        AppDriver.screenshot(a, "account_profile_countries")
        tap(view(a), "United Kingdom")
        assertTrue(AppDriver.idleUntil { top(a) == "ProfileController" })
        // The names typed and the country picked are still there.
        assertEquals("Pat", view(a).findViewById<EditText>(R.id.firstNameEditText).text.toString())
        assertEquals("United Kingdom", view(a).findViewById<TextView>(R.id.countryLabel).text.toString())
        // With United Kingdom picked, this national number is stored as "+447911123456": the
        // leading 0 and the space are dropped and +44 is added.
        view(a).findViewById<EditText>(R.id.phoneNumberEditText).setText("07911 123456")
        AppDriver.screenshot(a, "account_profile")
        view(a).findViewById<LoadingButton>(R.id.saveProfileButton).button.performClick()
        // Polls the backend itself, since the save is checked by what was stored.
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/users/me", token).contains("\"+447911123456\"") })
        assertTrue(AppDriver.get("v1/users/me", token).contains("\"Parker\""))
        AppDriver.screenshot(a, "account_profile_saved")
    }

    /**
     * Confirming account removal signs the user out and removes the user from the backend.
     */
    @Test fun deletedAccountSignsOut() {
        val a = fromAccount("Profile")
        assertTrue(AppDriver.idleUntil { top(a) == "ProfileController" })
        view(a).findViewById<View>(R.id.removeAccountButton).performClick()
        // Gives the confirmation dialog time to show before it is captured.
        AppDriver.idleUntil(500)
        AppDriver.screenshot(a, "account_delete", ShadowAlertDialog.getLatestDialog())
        // The positive button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting the account leaves the app in onboarding.
        assertTrue(AppDriver.followStartedActivity(8000) is OnBoardingActivity)
        // The old token can no longer read the user, so the get throws.
        assertTrue(runCatching { AppDriver.get("v1/users/me", token) }.isFailure)
    }

    @Test fun parkingHistoryOpensSessionDetailsAndAddTime() {
        // An hour bought in zone 1001 with a card.
        val card = AppDriver.id(AppDriver.post("v1/payments/cards", """{"number":"4242424242424242","month":12,"year":30,"cvv":"123","zip":"94105"}""", token))
        // The session is created through the backend from this quote and card, so the history
        // already has it when the screen opens.
        val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":101,"duration":60}""", token))
        AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"card","card_id":$card}""", token)
        val a = fromAccount("Parking history")
        assertTrue(AppDriver.idleUntil { top(a) == "ParkingHistoryController" && shows(list(a, R.id.historyList), "1001") })
        AppDriver.screenshot(a, "account_history")
        // Details open inside the same controller, so top stays ParkingHistoryController.
        list(a, R.id.historyList).getChildAt(0).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "ParkingHistoryController" && view(a).findViewById<View>(R.id.sessionAddTimeButton).isShown })
        AppDriver.screenshot(a, "account_history_details")
        view(a).findViewById<View>(R.id.sessionAddTimeButton).performClick()
        // The add-time sheet opens over the session page.
        assertTrue(AppDriver.idleUntil { (a as AppCompatActivity).supportFragmentManager.findFragmentByTag("ADD_TIME_FRAGMENT") != null })
    }

    @Test fun supportOpensTermsAndPrivacy() {
        val a = fromAccount("Support")
        // The menu and the server's documents, which the terms and privacy rows open, are in.
        assertTrue(AppDriver.idleUntil { top(a) == "SupportFragment" && list(a, R.id.recyclerView).childCount > 1 && (AppDriver.topController(a) as SupportFragment).viewModel.termsDocuments.value?.data != null })
        AppDriver.screenshot(a, "account_support")
        tap(list(a, R.id.recyclerView), "Terms and conditions")
        // The terms load as data into the web view of SearchController, and the wait needs that
        // data to be non-empty.
        assertTrue(AppDriver.idleUntil { top(a) == "SearchController" && shadowOf(view(a).findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data?.isNotEmpty() == true })
        AppDriver.screenshot(a, "account_support_terms")
        // Back returns to the support menu before the privacy row is tapped.
        a.onBackPressed()
        assertTrue(AppDriver.idleUntil { top(a) == "SupportFragment" })
        tap(list(a, R.id.recyclerView), "Privacy")
        // Matching "rivacy" accepts the document whether it says Privacy or privacy.
        assertTrue(AppDriver.idleUntil { top(a) == "SearchController" && shadowOf(view(a).findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data?.contains("rivacy") == true })
    }

    @Test fun faqAnswersItsQuestions() {
        val a = fromAccount("Support")
        assertTrue(AppDriver.idleUntil { top(a) == "SupportFragment" && list(a, R.id.recyclerView).childCount > 1 })
        tap(list(a, R.id.recyclerView), "FAQ")
        // The FAQ is an alert dialog, taken as the latest one shown.
        val faq = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(faq.isShowing)
        AppDriver.screenshot(a, "account_support_faq", faq)
        // Contact us is off in the settings, so the FAQ does not offer it.
        assertFalse(faq.getButton(DialogInterface.BUTTON_POSITIVE).isShown)
        // Index 1 is the second question; tapping it opens a new dialog with its answer.
        shadowOf(faq).clickOnItem(1)
        val answer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("How do I get a receipt?", shadowOf(answer).title.toString())
        assertTrue(shadowOf(answer).message.contains("Email receipts"))
        AppDriver.screenshot(a, "account_support_faq_answer", answer)
    }

    @Test fun contactUsSendsMessageToTheDesk() {
        // Turns on the contact row, which the FAQ test finds off without this setting.
        remoteSettings("""{"helpshift_contact_us_enabled": true}""")
        val a = fromAccount("Support")
        assertTrue(AppDriver.idleUntil { top(a) == "SupportFragment" && shows(list(a, R.id.recyclerView), "Contact us") })
        tap(list(a, R.id.recyclerView), "Contact us")
        // The latest dialog is the feedback form that the row opened.
        val form = ShadowDialog.getLatestDialog() as FeedbackDialog
        // Sent empty, each field tells what it lacks.
        form.findViewById<View>(R.id.buttonConfirm).performClick()
        assertEquals("Enter your name", form.findViewById<TextInputLayout>(R.id.nameLayout).error)
        assertEquals("Enter a valid email address.", form.findViewById<TextInputLayout>(R.id.emailLayout).error)
        assertEquals("Enter a message", form.findViewById<TextInputLayout>(R.id.messageLayout).error)
        AppDriver.screenshot(a, "account_contact_us_errors", form)
        form.findViewById<EditText>(R.id.nameInput).setText("Pat Parker")
        form.findViewById<EditText>(R.id.emailInput).setText("pat@example.com")
        form.findViewById<EditText>(R.id.messageInput).setText("My receipt shows the wrong zone.")
        // Typing clears the message error before the next confirm.
        assertEquals(null, form.findViewById<TextInputLayout>(R.id.messageLayout).error)
        AppDriver.screenshot(a, "account_contact_us", form)
        form.findViewById<View>(R.id.buttonConfirm).performClick()
        // A valid send closes the form and shows a toast.
        assertFalse(form.isShowing)
        assertEquals("Your message was sent", ShadowToast.getTextOfLatestToast())
        // The desk has it: the conversation shows it when opened again (the menu takes one tap a second).
        AppDriver.idleUntil(1100)
        tap(list(a, R.id.recyclerView), "Contact us")
        // A new form opens, and its conversation text holds the message that was sent.
        val again = ShadowDialog.getLatestDialog() as FeedbackDialog
        assertTrue(again.findViewById<TextView>(R.id.conversationText).text.contains("My receipt shows the wrong zone."))
    }

    @Test fun settingsPicksTheLanguage() {
        // Three locale codes give three rows, in this order, each named in its own language.
        remoteSettings("""{"enabled_locales": "en,es,fr"}""")
        val a = fromAccount("Settings")
        assertTrue(AppDriver.idleUntil { top(a) == "SettingsController" })
        assertEquals("English", view(a).findViewById<TextView>(R.id.languageText).text.toString())
        AppDriver.screenshot(a, "account_settings")
        view(a).findViewById<View>(R.id.langStringContainer).performClick()
        // The language list sits in HelpController.
        assertTrue(AppDriver.idleUntil { top(a) == "HelpController" && list(a, R.id.languageList).childCount == 3 })
        assertEquals(listOf("English", "Español", "Français"), texts(list(a, R.id.languageList)))
        AppDriver.screenshot(a, "account_languages")
        tap(list(a, R.id.languageList), "Español")
        // The activity starts again in the language picked, on the settings.
        assertTrue(AppDriver.idleUntil { AppDriver.current() !== a && top(AppDriver.current()) == "SettingsController" })
        // After the restart the current activity is a new one, so the views are read from it.
        val settings = AppDriver.current()
        // LocaleHelper reports the picked language on the new activity.
        assertEquals("es", LocaleHelper.getLocale(settings).language)
        assertEquals("Español", view(settings).findViewById<TextView>(R.id.languageText).text.toString())
        AppDriver.screenshot(settings, "account_settings_spanish")
    }

    @Test fun resourcesListTheLinksOfTheSettings() {
        // The links are a JSON array held as a string value, hence the escaped quotes.
        remoteSettings("""{"in_app_links_json": "[{\"title\":\"Parking rules\",\"url\":\"https://example.com/rules\"}]"}""")
        val a = fromAccount("Resources")
        assertTrue(AppDriver.idleUntil { top(a) == "AboutController" && shows(list(a, R.id.linksList), "Parking rules") })
        AppDriver.screenshot(a, "account_resources")
        tap(list(a, R.id.linksList), "Parking rules")
        // Tapping the link starts an ACTION_VIEW intent for its URL, read from the shadow
        // application.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/rules", opened.dataString)
    }
}
