/*
 * Hosts one Conductor router and opens the screen named by the ControllerType sent in the intent
 * under CONTROLLER_KEY. onCreate attaches the router and adds a listener that closes the activity
 * once the router has no root. It then sets the entry transition, and routeToController pushes the
 * screen through the injected ScreenNavigator, reading its arguments from intent extras. finish
 * reads the key again to pick the exit transition, and back, up and activity results all go
 * through the router.
 */
package io.parking.core.ui.activities.controller

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import app.settings.SettingsController
import app.ui.AppBaseActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.parkgenius.ParkGenius.R
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_controller.controllerRoot
import login.AuthNavigator
import navigation.ScreenNavigator

class ControllerActivity : AppBaseActivity() {

    lateinit var router: Router
    /**
     * Pushes every destination in routeToController except settings, which is set as the root
     * directly.
     */
    @Inject
    lateinit var mainNavigationEventHandler: ScreenNavigator
    @Inject
    lateinit var onBoardingNavigationEventHandler: AuthNavigator
    companion object {
        /**
         * Like any enum it is Serializable, so it travels in the intent extras. Each value has one
         * branch in routeToController and may have its own entry and exit transitions.
         */
        enum class ControllerType {
            CREATE_SESSION_CONTROLLER,
            CONFIRM_PAYMENT_CONTROLLER,
            ADD_TIME_CONTROLLER,
            SESSION_DETAIL_CONTROLLER,
            ACCOUNT_CONTROLLER,
            PAYMENT_CONTROLLER,
            VEHICLES_CONTROLLER,
            SUPPORT_CONTROLLER,
            RESOURCES_CONTROLLER,
            PARKING_HISTORY_CONTROLLER,
            EXTEND_SESSION_CONTROLLER,
            SETTINGS_CONTROLLER,
        }
    }

    override fun getScreenName() = "conductorActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_controller)
        router = Conductor.attachRouter(this, controllerRoot, savedInstanceState)
        // A screen that closes itself as the last one (add time, a payment list) closes the
        // activity with it, as back does, instead of leaving it empty.
        router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {}
            override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
                if (!router.hasRootController()) finish()
            }
        })

        // Missing extras or a missing key give null, which sends the activity down the error path
        // instead of routing.
        val controllerKey = intent?.extras?.getSerializable("CONTROLLER_KEY") as ControllerType?

        controllerKey?.let { controllerType ->
            applyEnterAnimation(controllerType)
            routeToController(controllerType)
        } ?: showErrorAndFinish()
    }

    /**
     * Back, the empty-router listener and the error path all end here. overridePendingTransition
     * is called right after super.finish because it only affects the transition that follows.
     */
    override fun finish() {
        super.finish()
        (intent?.extras?.getSerializable("CONTROLLER_KEY") as ControllerType?)?.let { controllerKey ->
            applyExitAnimation(controllerKey)
        }
    }

    /**
     * Called from onCreate. It turns off the open animation for create session, session detail and
     * confirm payment, and other types keep the default.
     */
    private fun applyEnterAnimation(controllerType: ControllerType) {
        when (controllerType) {
            ControllerType.CREATE_SESSION_CONTROLLER,
            ControllerType.SESSION_DETAIL_CONTROLLER,
            ControllerType.CONFIRM_PAYMENT_CONTROLLER -> overridePendingTransition(0, 0)
            else -> return
        }
    }

    /**
     * Create session closes with no animation. Session detail and confirm payment slide down out
     * of view, and any other type keeps the default.
     */
    private fun applyExitAnimation(controllerType: ControllerType) {
        when (controllerType) {
            ControllerType.CREATE_SESSION_CONTROLLER -> overridePendingTransition(0, 0)
            ControllerType.SESSION_DETAIL_CONTROLLER,
            ControllerType.CONFIRM_PAYMENT_CONTROLLER -> overridePendingTransition(0, R.anim.activity_slide_out_down)
            else -> return
        }
    }

    /**
     * finish runs first, so the exit transition still applies, and then a short error toast is
     * shown.
     */
    private fun showErrorAndFinish() {
        finish()
        Toast.makeText(this, this.resources.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
    }

    private fun routeToController(controllerType: ControllerType) {
        when(controllerType) {
            // Opens create session with the zone picked in find parking (null when absent), a
            // literal true flag, and the V3 rate picker flag, which is false without extras.
            ControllerType.CREATE_SESSION_CONTROLLER -> mainNavigationEventHandler.pushCreateSession(
                router,
                intent?.extras?.getString("SELECTED_ZONE_FROM_FIND_PARKING"),
                true,
                intent?.extras?.getBoolean("IS_APP_USING_V3_RATEPICKER") ?: false
            )
            ControllerType.SESSION_DETAIL_CONTROLLER -> {
                // The error branch runs when the intent has no extras. Otherwise session detail
                // opens with SESSION_ID and the rate picker flag.
                intent?.extras?.getLong("SESSION_ID")?.let { sessionId ->
                    mainNavigationEventHandler.pushSessionDetail(
                        router,
                        sessionId,
                        intent?.extras?.getBoolean("IS_APP_USING_V3_RATEPICKER") ?: false
                    )
                } ?: showErrorAndFinish()
            }
            ControllerType.CONFIRM_PAYMENT_CONTROLLER -> {
                // Quick park reads the quote and zone details from a nested bundle, absent strings
                // become empty, and isQuickPark is true. Without the bundle, nothing is pushed.
                intent?.extras?.getBundle("QUICK_PARK_BUNDLE_KEY")?.let { quickParkBundle ->
                    mainNavigationEventHandler.pushConfirmPayment(
                        router = router,
                        quoteId = quickParkBundle.getLong("QUOTE_ID"),
                        isQuickPark = true,
                        zoneNumber = quickParkBundle.getString("ZONE_NUMBER") ?: "",
                        zoneName = quickParkBundle.getString("ZONE_NAME") ?: "",
                        spaceOrLPN = quickParkBundle.getString("SPACE_OR_LPN") ?: "",
                        zoneSmsEnabled = quickParkBundle.getBoolean("ZONE_SMS_ENABLED"),
                        locationType = quickParkBundle.getString("LOCATION_TYPE") ?: ""
                    )
                }
            }
            ControllerType.ADD_TIME_CONTROLLER -> {
                // Pays for more time on an existing session. It pushes the same confirm-payment
                // screen with the session id from ADD_TIME_BUNDLE_KEY, without quick-park or SMS
                // values.
                intent?.extras?.getBundle("ADD_TIME_BUNDLE_KEY")?.let { addTimeBundle ->
                    mainNavigationEventHandler.pushConfirmPayment(
                        router = router,
                        quoteId = addTimeBundle.getLong("QUOTE_ID"),
                        sessionId = addTimeBundle.getLong("SESSION_ID"),
                        zoneNumber = addTimeBundle.getString("ZONE_NUMBER") ?: "",
                        zoneName = addTimeBundle.getString("ZONE_NAME") ?: "",
                        spaceOrLPN = addTimeBundle.getString("SPACE_OR_LPN") ?: "",
                        locationType = addTimeBundle.getString("LOCATION_TYPE") ?: ""
                    )
                }
            }
            ControllerType.EXTEND_SESSION_CONTROLLER -> {
                // Opens the add-time screen for SESSION_ID with the rate picker flag. As with
                // session detail, having no extras leads to the error path.
                intent?.extras?.getLong("SESSION_ID")?.let { sessionId ->
                    mainNavigationEventHandler.pushAddTime(
                        router = router,
                        sessionId = sessionId,
                        useV3RatePicker = intent?.extras?.getBoolean("IS_APP_USING_V3_RATEPICKER") ?: false
                    )
                } ?: showErrorAndFinish()
            }
            ControllerType.ACCOUNT_CONTROLLER -> mainNavigationEventHandler.pushProfile(router)
            ControllerType.PAYMENT_CONTROLLER -> mainNavigationEventHandler.pushPaymentMethods(router, null)
            ControllerType.VEHICLES_CONTROLLER -> mainNavigationEventHandler.pushVehicleList(router)
            ControllerType.SUPPORT_CONTROLLER -> mainNavigationEventHandler.pushSupport(router)
            ControllerType.RESOURCES_CONTROLLER -> mainNavigationEventHandler.pushAboutScreen(router)
            ControllerType.PARKING_HISTORY_CONTROLLER-> mainNavigationEventHandler.pushParkingHistory(router, 0L)
            // Settings does not go through the navigator and becomes the router root directly.
            ControllerType.SETTINGS_CONTROLLER -> router.setRoot(RouterTransaction.with(SettingsController()))
        }
    }

    /**
     * Forwards results so that a controller that started an activity for a result gets it through
     * the router.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        router.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // With one controller left, back closes the activity, with its exit transition, instead of
        // popping the root. Otherwise the router pops, and the system default runs only if the
        // router does not handle back.
        when {
            router.backstackSize == 1 -> finish()
            !router.handleBack() -> super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // Toolbar up pops the current controller. If that leaves no root, the listener set in
            // onCreate finishes the activity.
            android.R.id.home -> {
                router.popCurrentController()
                true
            }
            else -> false
        }
}
