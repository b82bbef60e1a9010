package account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.AppDriver
import com.bluelinelabs.conductor.Controller
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerType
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

/**
 * The account page's screens, each opened in the controller activity as the page opens it, for a
 * user signed in against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AccountScreensTest {
    private var token = ""

    @Before fun start() {
        AppDriver.startBackend()
        token = AppDriver.signIn("account.parker@example.com")
    }

    @After fun stop() { AppDriver.stopBackend() }

    @Test fun addedVehicleShowsInList() {
        val a = open(ControllerType.VEHICLES_CONTROLLER)
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleListFragment" })
        val toolbar = view(a).findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.isShown && toolbar.menu.findItem(R.id.action_add_vehicle).isVisible)
        toolbar.menu.performIdentifierAction(R.id.action_add_vehicle, 0)
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleEditController" })
        view(a).findViewById<EditText>(R.id.licensePlateEditText).setText("ABC123")
        view(a).findViewById<View>(R.id.stateProvince).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "JurisdictionSearchController" && list(a, R.id.jurisdictionList).childCount > 0 })
        list(a, R.id.jurisdictionList).getChildAt(0).performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "VehicleEditController" })
        AppDriver.screenshot(a, "account_add_vehicle")
        view(a).findViewById<LoadingButton>(R.id.loadingButtonSave).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { top(a) == "VehicleListFragment" && texts(list(a, R.id.vehicleList)).any { it.contains("ABC123") } })
        AppDriver.screenshot(a, "account_vehicles")
    }

    @Test fun profileNameIsSaved() {
        val a = open(ControllerType.ACCOUNT_CONTROLLER)
        assertTrue(AppDriver.idleUntil { top(a) == "ProfileController" })
        view(a).findViewById<EditText>(R.id.firstNameEditText).setText("Pat")
        view(a).findViewById<EditText>(R.id.lastNameEditText).setText("Parker")
        view(a).findViewById<LoadingButton>(R.id.saveProfileButton).button.performClick()
        assertTrue(AppDriver.idleUntil(8000) { AppDriver.get("v1/users/me", token).contains("\"Pat\"") })
        assertTrue(AppDriver.get("v1/users/me", token).contains("\"Parker\""))
        AppDriver.screenshot(a, "account_profile_saved")
    }

    @Test fun parkingHistoryShowsPastSessions() {
        // An hour bought in zone 1001 with a card, then stopped.
        val card = AppDriver.id(AppDriver.post("v1/payments/cards", """{"number":"4242424242424242","month":12,"year":30,"cvv":"123","zip":"94105"}""", token))
        val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":101,"duration":60}""", token))
        val session = AppDriver.id(AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"card","card_id":$card}""", token))
        AppDriver.post("v1/sessions/$session/stop", "{}", token)
        val a = open(ControllerType.PARKING_HISTORY_CONTROLLER)
        assertTrue(AppDriver.idleUntil { top(a) == "ParkingHistoryController" && texts(list(a, R.id.historyList)).any { it.contains("1001") } })
        AppDriver.screenshot(a, "account_history")
    }

    @Test fun supportOpensTermsDocument() {
        val a = open(ControllerType.SUPPORT_CONTROLLER)
        assertTrue(AppDriver.idleUntil { top(a) == "SupportFragment" && list(a, R.id.recyclerView).childCount > 1 })
        AppDriver.screenshot(a, "account_support")
        val terms = list(a, R.id.recyclerView).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { texts(it).contains("Terms and conditions") } }
        terms.performClick()
        assertTrue(AppDriver.idleUntil { top(a) == "SearchController" })
        assertTrue(shadowOf(view(a).findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.isNotEmpty())
        AppDriver.screenshot(a, "account_support_terms")
    }

    /** The controller activity on [type], as the account page opens it. */
    private fun open(type: ControllerType): Activity {
        val app = RuntimeEnvironment.getApplication()
        return AppDriver.launch(ControllerActivity::class.java, Intent(app, ControllerActivity::class.java).putExtra("CONTROLLER_KEY", type))
    }

    private fun top(a: Activity) = AppDriver.topController(a)?.javaClass?.simpleName

    private fun view(a: Activity) = (AppDriver.topController(a) as Controller).view!!

    private fun list(a: Activity, id: Int) = view(a).findViewById<RecyclerView>(id)

    /** Every text shown in the list's rows. */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
}
