/*
 * Runs the payment screens end to end under Robolectric against the backend that AppDriver starts.
 * Each test signs in first and uses that token for its own API calls. Cards, wallets and paid
 * sessions that a test needs are created through the API before any screen opens. Tests reach the
 * app through checkout() from the pager's map, accountPayments() from the account page, or the
 * active-sessions list. They then assert on both the views and the backend's JSON. The checkout
 * sits in an EntryFragment's child router, so top(), cv() and selected() look there, while topOf()
 * and view() use the activity's own top controller.
 */
package payments

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.AppDriver
import com.bluelinelabs.conductor.Controller
import com.google.android.gms.wallet.Wallet
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import parking.reducer.EntryFragment
import payment.CardPaymentMethod
import payment.GooglePayPaymentMethod
import payment.PayPalPaymentMethod
import payment.WalletPaymentMethod
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import core.R as CoreR

/**
 * Paying as a signed-in user, from the pager: the checkout that the map's "Park here" opens
 * (PayPal, Google Pay, wallets, validation codes, errors), the account page's payment methods
 * (cards, wallets) and the active session's "Add time".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class PaymentsTest {
    /**
     * Empty until start() signs in.
     */
    private var token = ""

    @Before fun start() {
        AppDriver.startBackend()
        token = AppDriver.signIn("payer@example.com")
    }

    @After fun stop() {
        // Tests that call setTestCard rely on this to leave later tests without a test card.
        Wallet.clearTestCard()
        AppDriver.stopBackend()
    }

    @Test fun payPalLinkedFromTheSetUpSheetPaysTheSession() {
        val a = checkout("1004")
        AppDriver.screenshot(a, "pay_checkout_no_method")
        // The merchant of record is the zone's, as the quote says.
        assertTrue(cv(a).findViewById<View>(R.id.merchantOfRecord).isShown)
        // With no way to pay yet, confirm brings up the set-up sheet instead of paying.
        confirm(a)
        // Google Pay is not ready, so the sheet offers a card and PayPal only.
        assertFalse(sheetHas("Google Pay"))
        assertTrue(sheetHas("Credit card"))
        sheetClick("PayPal")
        assertTrue(AppDriver.idleUntil { top(a) == "AddPaypalController" })
        AppDriver.screenshot(a, "pay_paypal")
        // Follows the approve link, which links the PayPal account and returns to the checkout
        // with it selected.
        browsePayPal(cv(a).findViewById(R.id.paypalWebview), approve = true)
        assertTrue(AppDriver.idleUntil { top(a) == "ConfirmPaymentController" && selected(a) is PayPalPaymentMethod })
        // The backend now stores a paypalId for the user.
        assertTrue(AppDriver.get("v1/users/me", token).contains("\"paypalId\""))
        AppDriver.screenshot(a, "pay_checkout_paypal")
        confirm(a)
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/sessions", token).contains("\"third_party\":\"paypal\"") })
    }

    @Test fun payPalFromTheCheckoutListCancelledThenApproved() {
        // checkout() shows the selector hidden when there is no way to pay, so a card is added
        // first to make it tappable.
        addCard()
        val a = checkout("1004")
        cv(a).findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "PaymentListController" })
        // A zone that takes PayPal and no wallets: "+" offers a card or PayPal.
        addPaymentMethod(a)
        sheetClick("PayPal")
        assertTrue(AppDriver.idleUntil { top(a) == "AddPaypalController" })
        // Cancelling returns to the list and links nothing, as the missing paypalId shows.
        browsePayPal(cv(a).findViewById(R.id.paypalWebview), approve = false)
        assertTrue(AppDriver.idleUntil { top(a) == "PaymentListController" })
        assertFalse(AppDriver.get("v1/users/me", token).contains("\"paypalId\""))

        addPaymentMethod(a)
        sheetClick("PayPal")
        assertTrue(AppDriver.idleUntil { top(a) == "AddPaypalController" })
        browsePayPal(cv(a).findViewById(R.id.paypalWebview), approve = true)
        // Back in the list, the linked account is offered and picked.
        assertTrue(AppDriver.idleUntil(8000) { top(a) == "PaymentListController" && AppDriver.withText(cv(a), "PayPal").any { it.isShown } })
        AppDriver.screenshot(a, "pay_checkout_list_paypal")
        // Clicks the last shown view with the text "PayPal".
        click(AppDriver.withText(cv(a), "PayPal").last { it.isShown })
        assertTrue(AppDriver.idleUntil { top(a) == "ConfirmPaymentController" && selected(a) is PayPalPaymentMethod })
    }

    @Test fun googlePayWithTheTestCardPaysInAZoneThatTakesIt() {
        // With a test card set, the sheet offers Google Pay, unlike in the first test.
        Wallet.setTestCard("VISA", "1111", "gpay-token-1")
        val a = checkout("1004")
        confirm(a)
        sheetClick("Google Pay")
        assertTrue(AppDriver.idleUntil { selected(a) is GooglePayPaymentMethod })
        AppDriver.screenshot(a, "pay_checkout_google_pay")
        confirm(a)
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/sessions", token).contains("\"third_party\":\"googlepay\"") })
    }

    @Test fun walletOfferBoughtWithGooglePay() {
        Wallet.setTestCard("VISA", "1111", "gpay-token-2")
        addCard()
        val a = walletOffers(checkout("1001"))
        // The offer takes Google Pay: picked in the payment list the selector opens.
        cv(a).findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "PaymentListController" && AppDriver.withText(cv(a), "Google Pay").any { it.isShown } })
        click(AppDriver.withText(cv(a), "Google Pay").last { it.isShown })
        // selectedIn reads the selector on the wallet screen, not on the checkout.
        assertTrue(AppDriver.idleUntil { top(a) == "WalletPaymentFragment" && selectedIn(a) is GooglePayPaymentMethod })
        cv(a).findViewById<LoadingButton>(R.id.loadingButton).button.performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "ConfirmPaymentController" })
        AppDriver.screenshot(a, "pay_checkout_new_wallet_google_pay")
        confirm(a)
        // The new wallet is funded by Google Pay, and the session was bought through the offer.
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/payments/wallets", token).contains("\"thirdParty\":\"googlepay\"") })
        assertTrue(AppDriver.get("v1/sessions", token).contains("\"offer\""))
    }

    @Test fun walletOfferBoughtByCardPaysTheSession() {
        addCard()
        val a = walletOffers(checkout("1001"))
        // The card is the default way to pay for the offer.
        assertTrue(AppDriver.idleUntil { selectedIn(a) != null && AppDriver.withText(cv(a), "Uptown Saver").isNotEmpty() })
        cv(a).findViewById<LoadingButton>(R.id.loadingButton).button.performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "ConfirmPaymentController" })
        AppDriver.screenshot(a, "pay_checkout_new_wallet")
        confirm(a)
        // A wallet of $50 for $40, less the hour ($3.00).
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/payments/wallets", token).contains("\"balance\":47.0") })
    }

    @Test fun ownedWalletShortOfTheTotalIsReloadedAfterTheAlert() {
        // The reload text is spliced into the wallet JSON, so this wallet reloads by 25.
        val wallet = drainedWallet(reload = ""","rechargeAmount":25""")
        val a = checkout("1001")
        assertTrue(AppDriver.idleUntil { selected(a) is WalletPaymentMethod })
        confirm(a)
        // Short of the total, confirm shows the reload alert instead of paying at once.
        assertTrue(AppDriver.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.walletReloadMessage)?.isShown == true })
        AppDriver.screenshot(a, "pay_wallet_reload_alert")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonConfirm).performClick()
        // $2 left, one reload of $25, less the hour.
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/payments/wallets/$wallet", token).contains("\"balance\":24.0") })
    }

    @Test fun validationCodeLowersThePriceAndIsKeptWithTheSession() {
        addCard()
        var a = checkout("1001")
        validate(a, "NOSUCHCODE")
        // An unknown code gets the invalid-code error and is cancelled before a real code is
        // tried.
        assertTrue(AppDriver.idleUntil { codeError() == a.getString(R.string.error_invalid_validation_code) })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonCancel).performClick()
        validate(a, "HALFOFF")
        assertTrue(AppDriver.idleUntil { AppDriver.withText(a.window.decorView, "HALFOFF").isNotEmpty() })
        // Half the hour's $3.00 off, and the service fee.
        assertTrue(AppDriver.idleUntil { AppDriver.withText(cv(a), "$1.85").isNotEmpty() })
        // The $1.85 checked above is the hour's 3.00 halved to 1.50, plus the 0.35 fee.
        AppDriver.screenshot(a, "pay_checkout_validated")
        confirm(a)
        // The session keeps the code that lowered its price.
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/sessions", token).contains("\"validation_code\":\"HALFOFF\"") })

        // The same code a second time is refused.
        a = checkout("1001")
        validate(a, "HALFOFF")
        assertTrue(AppDriver.idleUntil { codeError() == a.getString(R.string.error_invalid_validation_code) })
        AppDriver.screenshot(a, "pay_checkout_code_used")
    }

    @Test fun paymentErrorsShowTheirMessages() {
        // The card is kept for the second case, and the wallet with no reload becomes the
        // checkout's default.
        val card = addCard()
        drainedWallet(reload = "")
        val a = checkout("1001")
        // A wallet without a reload amount cannot cover the hour.
        assertTrue(AppDriver.idleUntil { selected(a) is WalletPaymentMethod })
        confirm(a)
        AppDriver.idleUntil(2000)
        AppDriver.screenshot(a, "pay_error_auto_recharge")
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.withText(a.window.decorView, a.getString(R.string.error_payment_auto_recharge_disabled)).isNotEmpty() })

        // A card that was removed meanwhile: an answer the app does not know, and no session.
        cv(a).findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "PaymentListController" && AppDriver.withText(cv(a), "4242").any { it.isShown } })
        click(AppDriver.withText(cv(a), "4242").first { it.isShown })
        assertTrue(AppDriver.idleUntil { top(a) == "ConfirmPaymentController" && selected(a) is CardPaymentMethod })
        // The card is removed on the backend after the checkout picked it, so the payment fails
        // with the generic error.
        delete("v1/payments/cards/$card")
        confirm(a)
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.withText(a.window.decorView, a.getString(R.string.error_payment_failed)).isNotEmpty() })

        // The quote paid elsewhere meanwhile has expired. A new checkout: the one above still takes
        // a session for its quote as its own (zone 1001's SMS sheet would follow).
        val b = checkout("1001")
        // A second card with a different number, so "4444" in the list finds only this one.
        val other = addCard("5555555555554444")
        // Pays b's quote through the API before the app confirms it.
        AppDriver.post("v1/sessions", """{"quote_id":${quoteId(b)},"payment_type":"card","card_id":$other}""", token)
        cv(b).findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(AppDriver.idleUntil { top(b) == "PaymentListController" && AppDriver.withText(cv(b), "4444").any { it.isShown } })
        click(AppDriver.withText(cv(b), "4444").first { it.isShown })
        assertTrue(AppDriver.idleUntil { top(b) == "ConfirmPaymentController" && selected(b) is CardPaymentMethod })
        confirm(b)
        assertTrue(AppDriver.idleUntil(8000) { sheetHas(b.getString(R.string.error_payment_quote_expired)) })
        AppDriver.screenshot(b, "pay_error_quote_expired")
    }

    @Test fun accountCardIsAddedEditedAndDeleted() {
        val a = accountPayments()
        AppDriver.screenshot(a, "pay_account_empty")
        // The toolbar's add action opens the card form.
        view(a).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_payment_method, 0)
        assertTrue(AppDriver.idleUntil { topOf(a) == "AddCardController" })
        fillCard(view(a))
        AppDriver.screenshot(a, "pay_account_add_card")
        view(a).findViewById<LoadingButton>(R.id.saveButton).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { topOf(a) == "PaymentListController" && AppDriver.withText(view(a), "4242").any { it.isShown } })
        AppDriver.screenshot(a, "pay_account_cards")

        // Editing: a nickname, with a security code that starts with a zero.
        click(AppDriver.withText(view(a), "4242").first { it.isShown })
        assertTrue(AppDriver.idleUntil { topOf(a) == "AddCardController" && view(a).findViewById<View>(R.id.scrollView).isShown })
        view(a).findViewById<EditText>(R.id.nicknameEditText).setText("Work")
        view(a).findViewById<EditText>(R.id.cvvInput).setText("012")
        AppDriver.screenshot(a, "pay_account_edit_card")
        view(a).findViewById<LoadingButton>(R.id.saveButton).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { topOf(a) == "PaymentListController" && AppDriver.withText(view(a), "Work").any { it.isShown } })

        // Deleting: the list no longer shows it.
        click(AppDriver.withText(view(a), "Work").first { it.isShown })
        assertTrue(AppDriver.idleUntil { topOf(a) == "AddCardController" && view(a).findViewById<View>(R.id.scrollView).isShown })
        view(a).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_delete_card, 0)
        assertTrue(AppDriver.idleUntil(8000) { topOf(a) == "PaymentListController" && AppDriver.withText(view(a), "Work").none { it.isShown } })
        // "[]" means the backend holds no cards.
        assertEquals("[]", AppDriver.get("v1/payments/cards", token))
    }

    @Test fun walletKeepsGooglePayThenTakesACardAndShowsItsHistory() {
        val card = addCard()
        // A wallet from offer 1 funded by a Google Pay token with a reload of 25, then one session
        // paid by it, so its history has an entry.
        val wallet = AppDriver.id(AppDriver.post("v1/payments/wallets",
            """{"offerId":1,"payment":{"type":"GOOGLEPAY","gPayToken":"pci_gp"},"total":40,"rechargeAmount":25}""", token))
        val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":101,"duration":60}""", token))
        AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"wallet","wallet_id":$wallet}""", token)
        val a = accountPayments()
        assertTrue(AppDriver.idleUntil { AppDriver.withText(view(a), "Uptown Saver").any { it.isShown } })
        click(AppDriver.withText(view(a), "Uptown Saver").first { it.isShown })
        assertTrue(AppDriver.idleUntil { topOf(a) == "EditWalletController" && selectedOn(view(a)) is GooglePayPaymentMethod })
        AppDriver.screenshot(a, "pay_edit_wallet")
        // A reload of $50 instead of $25, still funded by Google Pay.
        view(a).findViewById<View>(R.id.reloadAmountPicker).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).performClick()
        view(a).findViewById<LoadingButton>(R.id.loadingButton).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/payments/wallets/$wallet", token).contains("\"rechargeAmount\":50.0") })
        assertTrue(AppDriver.get("v1/payments/wallets/$wallet", token).contains("\"thirdParty\":\"googlepay\""))

        // The card instead, picked in the list the selector opens.
        assertTrue(AppDriver.idleUntil { topOf(a) == "PaymentListController" })
        click(AppDriver.withText(view(a), "Uptown Saver").first { it.isShown })
        // The selector takes taps once the wallet has loaded.
        assertTrue(AppDriver.idleUntil { topOf(a) == "EditWalletController" && view(a).findViewById<View>(R.id.paymentSelector).hasOnClickListeners() })
        view(a).findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(AppDriver.idleUntil { topOf(a) == "PaymentListController" && AppDriver.withText(view(a), "4242").any { it.isShown } })
        click(AppDriver.withText(view(a), "4242").first { it.isShown })
        assertTrue(AppDriver.idleUntil { topOf(a) == "EditWalletController" && selectedOn(view(a)) is CardPaymentMethod })
        view(a).findViewById<LoadingButton>(R.id.loadingButton).button.performClick()
        // The wallet now refers to the card added at the start.
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/payments/wallets/$wallet", token).contains("\"card\":{\"id\":$card") })

        // Its history: the session it paid.
        assertTrue(AppDriver.idleUntil { topOf(a) == "PaymentListController" })
        click(AppDriver.withText(view(a), "Uptown Saver").first { it.isShown })
        assertTrue(AppDriver.idleUntil { topOf(a) == "EditWalletController" && view(a).findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_view_wallet_history) != null })
        view(a).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_view_wallet_history, 0)
        assertTrue(AppDriver.idleUntil { topOf(a) == "WalletCurrencyController" && AppDriver.withText(view(a), "1001").any { it.isShown } })
        AppDriver.screenshot(a, "pay_wallet_history")
    }

    @Test fun addTimeFromTheSessionPageThroughTheAddTimeSheet() {
        // Keeps the session id, whose JSON gains a second quote_id once time is added.
        val session = cardSession()
        val pager = AppDriver.launch(PagerActivity::class.java)
        // Looked up again on each call, so a wait sees the list as soon as it exists.
        val list = { pager.findViewById<RecyclerView>(R.id.activeSessionsList) }
        assertTrue(AppDriver.idleUntil(8000) { list()?.let { AppDriver.withText(it, "min left").isNotEmpty() } == true })
        list().findViewById<View>(R.id.sessionCard).performClick()
        // The activity that the click on the card started.
        val page = AppDriver.followStartedActivity()!!
        assertTrue(AppDriver.idleUntil { topOf(page) == "ParkingHistoryController" && view(page).findViewById<View>(R.id.sessionAddTimeButton).isShown })
        // Null while the add-time sheet is not showing.
        val sheet = { (page as AppCompatActivity).supportFragmentManager.findFragmentByTag("ADD_TIME_FRAGMENT") }
        // Cancel closes the sheet and stays on the session page.
        view(page).findViewById<View>(R.id.sessionAddTimeButton).performClick()
        assertTrue(AppDriver.idleUntil { (sheet()?.view?.findViewById<View>(R.id.shortcutPicker)?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0) > 0 })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(page, "pay_add_time_sheet")
        sheet()!!.requireView().findViewById<View>(R.id.buttonCancel).performClick()
        assertTrue(AppDriver.idleUntil { sheet() == null })
        assertEquals("ParkingHistoryController", topOf(page))

        view(page).findViewById<View>(R.id.sessionAddTimeButton).performClick()
        assertTrue(AppDriver.idleUntil { (sheet()?.view?.findViewById<View>(R.id.shortcutPicker)?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0) > 0 })
        AppDriver.idleUntil(1000)
        // Taps the first shortcut, then confirms to open a checkout for the added time.
        sheet()!!.requireView().findViewById<View>(R.id.shortcutPicker).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        AppDriver.idleUntil(500)
        sheet()!!.requireView().findViewById<View>(R.id.buttonConfirm).performClick()
        val pay = AppDriver.followStartedActivity()!!
        assertTrue(AppDriver.idleUntil { topOf(pay) == "ConfirmPaymentController" && selectedOn(view(pay)) != null })
        AppDriver.screenshot(pay, "pay_add_time_sheet_checkout")
        view(pay).findViewById<LoadingButton>(R.id.confirmButton).button.performClick()
        // Two "quote_id" entries in the session's JSON: the first hour and the time added.
        assertTrue(AppDriver.idleUntil(8000) { Regex("\"quote_id\"").findAll(AppDriver.get("v1/sessions/$session", token)).count() == 2 })
        // The checkout closes; the session page is there again.
        assertTrue(AppDriver.idleUntil { pay.isFinishing })
        assertEquals("ParkingHistoryController", topOf(page))
    }

    @Test fun addTimeCancelledFromTheSessionCardLeavesNoEmptyScreen() {
        cardSession()
        val pager = AppDriver.launch(PagerActivity::class.java)
        val list = { pager.findViewById<RecyclerView>(R.id.activeSessionsList) }
        assertTrue(AppDriver.idleUntil(8000) { list()?.let { AppDriver.withText(it, "min left").isNotEmpty() } == true })
        // The card's own "Add time" opens the add-time screen directly.
        click(AppDriver.withText(list(), "Add time").first { it.isShown })
        val a = AppDriver.followStartedActivity()!!
        // The buttons answer once the sheet has its rate (its shortcuts show).
        assertTrue(AppDriver.idleUntil { topOf(a) == "PaymentMethodController" && view(a).findViewById<View>(R.id.shortcutPicker).findViewById<RecyclerView>(R.id.recyclerView).childCount > 0 })
        AppDriver.idleUntil(500)
        view(a).findViewById<View>(R.id.buttonCancel).performClick()
        assertTrue(AppDriver.idleUntil { a.isFinishing })
    }

    @Test fun v3AddTimeSheetPricesTheTimeAsTheCheckoutDoes() {
        // A properties file that turns the v3 rate picker on; the finally block clears the
        // property.
        val settings = File.createTempFile("remote", ".properties").apply { writeText("is_app_using_v3_ratepicker=true\n"); deleteOnExit() }
        System.setProperty("remoteconfig.file", settings.path)
        try {
            val session = cardSession()
            val pager = AppDriver.launch(PagerActivity::class.java)
            val list = { pager.findViewById<RecyclerView>(R.id.activeSessionsList) }
            assertTrue(AppDriver.idleUntil(8000) { list()?.let { AppDriver.withText(it, "min left").isNotEmpty() } == true })
            click(AppDriver.withText(list(), "Add time").first { it.isShown })
            val a = AppDriver.followStartedActivity()!!
            // Finds the increment button inside the counter with the given id.
            val counter = { id: Int -> view(a).findViewById<View>(id).findViewById<View>(R.id.incrementButton) }
            assertTrue(AppDriver.idleUntil { topOf(a) == "PaymentMethodController" && counter(R.id.minutesCounter)?.isShown == true })
            // An hour and a quarter: five blocks of 15 minutes at $0.75.
            counter(R.id.hoursCounter)!!.performClick()
            counter(R.id.minutesCounter)!!.performClick()
            val fee = view(a).findViewById<TextView>(R.id.feeText)
            assertTrue(AppDriver.idleUntil { fee.isShown && fee.text.isNotEmpty() })
            AppDriver.screenshot(a, "pay_add_time_v3")
            // The sheet's text as shown, looked for word for word on the checkout later.
            val price = fee.text.toString()
            view(a).findViewById<View>(R.id.buttonConfirm).performClick()
            assertTrue(AppDriver.idleUntil(5000) { topOf(a) == "ConfirmPaymentController" && AppDriver.withText(view(a), "Parking").isNotEmpty() && selectedOn(view(a)) is CardPaymentMethod })
            AppDriver.screenshot(a, "pay_add_time_v3_checkout")
            // The server prices the same time alike.
            assertTrue(AppDriver.withText(view(a), price).isNotEmpty())
            view(a).findViewById<LoadingButton>(R.id.confirmButton).button.performClick()
            assertTrue(AppDriver.idleUntil(8000) { Regex("\"quote_id\"").findAll(AppDriver.get("v1/sessions/$session", token)).count() == 2 })
            assertTrue(AppDriver.idleUntil { a.isFinishing })
        } finally {
            System.clearProperty("remoteconfig.file")
        }
    }

    @Test fun cardFormRefusesWhatItCannotSend() {
        val a = accountPayments()
        view(a).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_payment_method, 0)
        assertTrue(AppDriver.idleUntil { topOf(a) == "AddCardController" })
        view(a).apply {
            // Each field is off what the form accepts, as the four errors checked below show.
            findViewById<EditText>(R.id.cardNumberInput).setText("42424")
            findViewById<EditText>(R.id.expiryInput).setText("1230")
            findViewById<EditText>(R.id.cvvInput).setText("12")
            findViewById<EditText>(R.id.zipInput).setText("2820-2")
        }
        view(a).findViewById<LoadingButton>(R.id.saveButton).button.performClick()
        AppDriver.idleUntil(500)
        AppDriver.screenshot(a, "pay_card_form_errors")
        val error = { id: Int -> view(a).findViewById<com.google.android.material.textfield.TextInputLayout>(id).error?.toString() }
        assertEquals(a.getString(R.string.error_invalid_card_number), error(R.id.cardInputLayout))
        assertEquals(a.getString(R.string.error_invalid_date), error(R.id.expiryContainer))
        assertEquals(a.getString(R.string.error_invalid_zip), error(R.id.zipInputLayout))
        assertEquals(a.getString(R.string.error_invalid_cvv), error(R.id.cvvInputLayout))
        // A month past 12 is the server's to refuse: the card is reported invalid.
        fillCard(view(a))
        view(a).findViewById<EditText>(R.id.expiryInput).setText("13/30")
        view(a).findViewById<LoadingButton>(R.id.saveButton).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.withText(a.window.decorView, a.getString(R.string.invalid_card)).isNotEmpty() })
        // The form stays open and the backend still holds no card.
        assertEquals("AddCardController", topOf(a))
        assertEquals("[]", AppDriver.get("v1/payments/cards", token))
    }

    // ----- the app's ways in -----

    /** From the pager's map, the zone's "Park here", space 12 for an hour: the checkout. */
    private fun checkout(zone: String): Activity {
        val pager = AppDriver.launch(PagerActivity::class.java)
        if (zone == "1004") {
            // Out of the map's area (Asheville): the nearby list's search by number finds it.
            val pages = pager.findViewById<ViewPager2>(CoreR.id.pager)
            assertTrue(AppDriver.idleUntil { pages.adapter != null })
            // The first page holds the nearby list with the zone search.
            pages.setCurrentItem(0, false)
            val list = { pager.findViewById<RecyclerView>(R.id.recyclerNearbyZones) }
            assertTrue(AppDriver.idleUntil(8000) { (list()?.childCount ?: 0) > 0 })
            pager.findViewById<EditText>(R.id.searchZonesEditText).setText(zone)
            // Tapping the suggestion runs the search by number.
            pager.findViewById<View>(R.id.searchZoneSuggestions).performClick()
        }
        val a = AppDriver.parkHere(pager, zone)
        AppDriver.spaceForAnHour(a)
        // The checkout has loaded the user's ways to pay: one is picked, or there is none to show.
        assertTrue(AppDriver.idleUntil(8000) { top(a) == "ConfirmPaymentController" && (selected(a) != null || cv(a).findViewById<View>(R.id.paymentSelector).visibility == View.GONE) })
        AppDriver.idleUntil(1000)
        // The create-session screen's notices have had their time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        return a
    }

    /** The checkout's payment list, its "+" and the sheet's prefunded wallet: the wallet offers. */
    private fun walletOffers(a: Activity): Activity {
        assertTrue(AppDriver.idleUntil { selected(a) != null })
        cv(a).findViewById<View>(R.id.paymentSelector).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "PaymentListController" })
        AppDriver.screenshot(a, "pay_checkout_list")
        addPaymentMethod(a)
        assertTrue(AppDriver.idleUntil { sheetHas("Prefunded wallet") })
        AppDriver.screenshot(a, "pay_checkout_list_options")
        sheetClick("Prefunded wallet")
        assertTrue(AppDriver.idleUntil { top(a) == "WalletPaymentFragment" })
        AppDriver.idleUntil(1000)
        AppDriver.screenshot(a, "pay_wallet_offers")
        return a
    }

    /** The account page's "Payment methods". */
    private fun accountPayments(): Activity {
        val pager = AppDriver.launch(PagerActivity::class.java)
        val pages = pager.findViewById<ViewPager2>(CoreR.id.pager)
        assertTrue(AppDriver.idleUntil { pages.adapter != null })
        // The last page is the account page.
        pages.setCurrentItem(pages.adapter!!.itemCount - 1, false)
        val menu = pager.findViewById<RecyclerView>(R.id.accountMenu)
        assertTrue(AppDriver.idleUntil { menu.childCount > 0 })
        click(AppDriver.withText(menu, "Payment methods").first())
        val a = AppDriver.followStartedActivity()!!
        assertTrue(AppDriver.idleUntil(8000) { topOf(a) == "PaymentListController" && view(a).findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_add_payment_method) != null })
        // Gives the list time to settle before tests read it.
        AppDriver.idleUntil(1500)
        return a
    }

    // ----- the stand-in's state, set as a test's own requests -----

    private fun addCard(number: String = "4242424242424242") =
        AppDriver.id(AppDriver.post("v1/payments/cards", """{"number":"$number","month":12,"year":30,"cvv":"123","zip":"28202"}""", token))

    /** An hour in zone 1001 paid by a new card; answers the session's id. */
    private fun cardSession(): String {
        // Buys a 60-minute zone 101 quote by card; returns the new session's id.
        val card = addCard()
        val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":101,"duration":60}""", token))
        return AppDriver.id(AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"card","card_id":$card}""", token))
    }

    /** A card-funded wallet of $50 with [reload], left with $2 by four sessions of $12. */
    private fun drainedWallet(reload: String): String {
        // Offer 1 gives a $50 wallet for $40. 240 minutes reaches the $12 cap, so the four
        // sessions below take 48 of the 50. An empty reload leaves out rechargeAmount.
        val card = addCard("4000056655665556")
        val wallet = AppDriver.id(AppDriver.post("v1/payments/wallets", """{"offerId":1,"payment":{"type":"CARD","cardId":$card},"total":40$reload}""", token))
        repeat(4) {
            val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":101,"duration":240}""", token))
            AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"wallet","wallet_id":$wallet}""", token)
        }
        return wallet
    }

    /**
     * Sends a DELETE with the bearer token and returns the status code, which the caller ignores.
     */
    private fun delete(path: String) = (URL(AppDriver.BASE + path).openConnection() as HttpURLConnection)
        .apply { requestMethod = "DELETE"; setRequestProperty("Authorization", "Bearer $token") }.responseCode

    /**
     * Does what the web view would with the stand-in's PayPal page the app loaded: follows its
     * approve or cancel link and tells the app's client the page it ends on.
     */
    private fun browsePayPal(web: WebView, approve: Boolean) {
        // Waits until the app has loaded a URL into the web view, then fetches that page's HTML
        // directly.
        assertTrue(AppDriver.idleUntil(8000) { shadowOf(web).lastLoadedUrl != null })
        val page = URL(shadowOf(web).lastLoadedUrl)
        val html = page.openStream().bufferedReader().readText()
        // Takes the href of the element whose id is approve or cancel; the !! fails if the page
        // has none.
        val link = Regex("id=\"${if (approve) "approve" else "cancel"}\" href=\"([^\"]+)\"").find(html)!!.groupValues[1]
        // The link is resolved against the page URL. After the body is read, the connection's url
        // is the page it ended on, after any redirects it followed.
        val end = (URL(page, link).openConnection() as HttpURLConnection).run { inputStream.close(); url.toString() }
        // Calls the app's client as the web view would when that page finished loading.
        shadowOf(web).webViewClient.onPageFinished(web, end)
    }

    // ----- views -----

    private fun addPaymentMethod(a: Activity) =
        cv(a).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_payment_method, 0)

    /**
     * Presses the checkout's confirm button, then lets the app run.
     */
    private fun confirm(a: Activity) {
        cv(a).findViewById<LoadingButton>(R.id.confirmButton).button.performClick()
        AppDriver.idleUntil(500)
    }

    /**
     * Opens the validation-code dialog, types the code into the newest dialog and confirms it.
     */
    private fun validate(a: Activity, code: String) {
        cv(a).findViewById<View>(R.id.validationCodeButton).performClick()
        AppDriver.idleUntil(300)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.validationCodeEditText).setText(code)
        dialog.findViewById<View>(R.id.buttonConfirm).performClick()
        AppDriver.idleUntil(1500)
    }

    /**
     * The error text on the newest dialog's code field, or null when it shows none.
     */
    private fun codeError() = ShadowDialog.getLatestDialog()
        .findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.validationTextInputLayout).error?.toString()

    /**
     * Reads the quote_id argument of the top controller in the checkout's child router.
     */
    private fun quoteId(a: Activity) = (AppDriver.topController(a) as EntryFragment).childRouter!!.backstack.last().controller.args.getLong("quote_id")

    /**
     * False when no dialog exists or the newest one is not showing.
     */
    private fun sheetHas(text: String) = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.let { d -> AppDriver.withText(d.window!!.decorView, text).isNotEmpty() } == true

    private fun sheetClick(text: String) {
        assertTrue(AppDriver.idleUntil { sheetHas(text) })
        click(AppDriver.withText(ShadowDialog.getLatestDialog().window!!.decorView, text).first())
        AppDriver.idleUntil(300)
    }

    /**
     * Walks up from the matched view to the first ancestor with a click listener. The cast throws
     * if the walk passes the view tree without finding one.
     */
    private fun click(found: View) {
        var v = found
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** The method the checkout's selector shows. */
    private fun selected(a: Activity) = if (top(a) == "ConfirmPaymentController") selectedOn(cv(a)) else null

    /**
     * Null unless the wallet screen is on top of the checkout's router.
     */
    private fun selectedIn(a: Activity) = if (top(a) == "WalletPaymentFragment") selectedOn(cv(a)) else null

    /**
     * Null when the view has no payment selector.
     */
    private fun selectedOn(v: View) = v.findViewById<PaymentSelector>(R.id.paymentSelector)?.paymentItem

    /** The top screen of the checkout, which the create-session screen hosts in its own router. */
    private fun top(a: Activity) = (AppDriver.topController(a) as? EntryFragment)?.childRouter?.backstack?.lastOrNull()?.controller?.javaClass?.simpleName

    /**
     * Throws if the top is not an EntryFragment or its top controller has no view yet.
     */
    private fun cv(a: Activity) = (AppDriver.topController(a) as EntryFragment).childRouter!!.backstack.last().controller.view!!

    /**
     * Class name of the activity's own top controller, unlike top(), which looks inside the
     * checkout.
     */
    private fun topOf(a: Activity) = AppDriver.topController(a)?.javaClass?.simpleName

    private fun view(a: Activity) = (AppDriver.topController(a) as Controller).view!!

    /**
     * Valid card values that the form accepts, with the expiry written as 12/30.
     */
    private fun fillCard(v: View) = v.apply {
        findViewById<EditText>(R.id.cardNumberInput).setText("4242424242424242")
        findViewById<EditText>(R.id.expiryInput).setText("12/30")
        findViewById<EditText>(R.id.cvvInput).setText("123")
        findViewById<EditText>(R.id.zipInput).setText("28202")
    }
}
