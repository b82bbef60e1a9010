package navigation

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.fragment.app.FragmentManager

import about.AboutController

import account.AccountController

import app.cards.AddCardController
import app.checkout.payment.ConfirmPaymentController
import app.checkout.payment.PaymentListController
import app.country.select.CountryListController
import app.payments.PaymentListController as SelectionListController
import app.profile.ProfileController
import app.review.AppReviewBottomSheet
import app.session.ParkingHistoryController
import app.ui.ControllerTransitions
import app.ui.payment.WalletPaymentFragment
import app.vehicles.VehicleListFragment
import app.wallet.edit.EditWalletController

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler

import common.TransitionHelper
import common.applyRootTransition

import currency.WalletCurrencyController

import documents.SearchController

import findparking.NearbyZonesFragment
import findparking.PoiDetailFragment
import findparking.ZoneDetailBottomSheet

import help.HelpController

import io.parking.core.data.zone.Location
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import io.parking.core.ui.scenes.pager.PagerActivity

import parking.reducer.EntryFragment

import paypal.AddPaypalController

import rate.PaymentMethodController


import support.SupportFragment

import vehicle.VehicleEditController

/**
 * Builds each screen's transaction and hands it to the given router or fragment manager. The
 * navigator itself holds no state.
 */
class ScreenNavigator : ControllerTransitions() {

    fun pushHelpScreen(router: Router) {
        router.pushController(applyHorizontalTransition(HelpController()))
    }

    fun pushSearchResults(router: Router, query: String?, isCollapseFirst: Boolean, keepDrawerOpen: Boolean) {
        val trans = RouterTransaction.with(EntryFragment.create(false, query, keepDrawerOpen))
            .pushChangeHandler(FadeChangeHandler())
            .popChangeHandler(FadeChangeHandler())

        // isCollapseFirst sets the root instead of pushing the same fade transaction. The early
        // return keeps the push from also running.
        if (isCollapseFirst) {
            router.setRoot(trans)
            return
        }
        router.pushController(trans)
    }

    fun pushPaymentWithTarget(
        bool: Boolean,
        offstreet: List<Boolean>?,
        router: Router,
        loggedargs1: Long,
        loggedargs2: Long,
        cusCardIds: List<String>?,
        ids: List<Long>?,
        target: Controller) {
        // The order here differs from this method's own parameters: offstreet comes before bool,
        // which goes last.
        val pushTrans = PaymentListController.newInstance(loggedargs1, loggedargs2,
            cusCardIds, ids, offstreet, bool)
        // The target is set on the controller itself, so it goes with whichever transition wraps
        // it.
        pushTrans.setTargetController(target)
        router.pushController(applyHorizontalTransition(pushTrans))
    }

    fun pushParkingSessions(router: Router, sessionId: Long? = null, fromPAyment: Boolean = false, changePayments: Boolean = false) {
        router.pushController(applyHorizontalTransition(AddCardController.newInstance(sessionId, fromPAyment, changePayments)))
    }

    fun pushWithTargetAndFilter(
        router: Router,
        navigation: Controller?,
        isBookParking: Boolean = false,
        ids: List<String>? = null,
        collapseFirst: Boolean = false
    ) {
        val transaction = SelectionListController.newInstance(fromEditWallet = isBookParking, paymentOptions = ids)
        transaction.setTargetController(navigation)
        // collapseFirst sets the root instead of pushing. Both wrap the same controller in the horizontal
        // transition.
        if (collapseFirst)
            router.setRoot(applyHorizontalTransition(transaction))
        else router.pushController(applyHorizontalTransition(transaction))
    }

    fun pushWalletCurrency(router: Router, accId: Long, walletCurrency: String) {
        router.pushController(applyHorizontalTransition(WalletCurrencyController.newInstance(accId, walletCurrency)))
    }

    fun pushReportScreen(router: Router) {
        router.setRoot(applyHorizontalTransition(VehicleListFragment()))
    }

    fun pushLocationDetail(router: Router, location: Location? = null, w: Long = 0L) {
        // Without a location only the vehicle id is passed, by name. Otherwise the location's cc
        // and state go first, and w defaults to 0.
        val trans =
            if (location == null) VehicleEditController.newInstance(id = w)
            else VehicleEditController.newInstance(location.cc, location.state, w)

        router.pushController(applyHorizontalTransition(trans))
    }

    fun pushRootController(router: Router) {
        val trans = RouterTransaction.with(SupportFragment())
        router.setRoot(applyRootTransition(trans))
    }

    fun pushConfirmPayment(router: Router, flag: Long, CreditCardId: Long? = null, p: Boolean = false, zoneName: String, spaceOrLPN: String, zoneNumber: String, bf: Boolean? = false,
                           fromNear: Boolean = false, airport: Long? = null, publicLot: Boolean = true, locationType: String
    ) {
        // The argument order differs from this method's: zoneNumber comes before spaceOrLPN here.
        val request = ConfirmPaymentController.newInstance(zoneName, zoneNumber, spaceOrLPN, flag, CreditCardId, p, bf, fromNear, airport, publicLot, locationType)

        // Both paths tag the transaction "ConfirmPaymentTag" so it can be looked up by that tag.
        // fromNear uses the vertical transition, and otherwise TransitionHelper does the push.
        if (fromNear){
            router.pushController(applyVerticalTransition(request).tag("ConfirmPaymentTag"))
        }else{
            TransitionHelper.push(router, request, tag = "ConfirmPaymentTag")
        }
    }

    fun showCountrySelection(router: Router, targetController: Controller, currentCountryISO: String) {
        TransitionHelper.push(router, CountryListController.newInstance(currentCountryISO, targetController))
    }

    fun pushSearchByName(router: Router, query: String?) {
        router.pushController(applyHorizontalTransition(SearchController.newInstance(fileName = query)))
    }

    fun pushSecondaryScreen(router: Router) {
        router.setRoot(applyHorizontalTransition(VehicleListFragment()))
    }

    /**
     * The first fade handler is built with false, so the view underneath stays in place as it does
     * for the other overlay screens here. The second uses the default.
     */
    fun pushBookingDetail(router: Router, notificationId: Long) {
        router.pushController(
            RouterTransaction.with(AppReviewBottomSheet.create(notificationId))
                .pushChangeHandler(FadeChangeHandler(false))
                .popChangeHandler(FadeChangeHandler())
        )
    }

    fun pushWalletScreen(router: Router) {
        router.setRoot(applyHorizontalTransition(ProfileController()))
    }

    fun pushParkingDetails(router: Router, loggedargs: Long, autoRenew: Boolean = false) {
        // The first argument is null and loggedargs is passed by name as id. autoRenew
        // fills the second slot.
        router.pushController(applyHorizontalTransition(AddCardController.newInstance(null, autoRenew, id = loggedargs)))
    }

    fun pushRewardsByLocation(router: Router, wallId: Long) {
        router.pushController(applyHorizontalTransition(ParkingHistoryController.newInstance(wallId))
        )
    }

    fun pushLocationDetailsById(router: Router, id: Long) {
        router.pushController(applyHorizontalTransition(EditWalletController.newInstance(id)))
    }

    fun pushLocationTimeline(router: Router, loggedargs: Long) {
        router.pushController(
            RouterTransaction.with(AppReviewBottomSheet.create(loggedargs))
                .pushChangeHandler(FadeChangeHandler(false))
                .popChangeHandler(FadeChangeHandler())
        )
    }

    fun pushRouteZone(router: Router, wallId: Long, payment: Boolean) {
        // This uses the same controller as pushRewardsByLocation, but with true and payment added
        // and a vertical transition.
        router.pushController(applyVerticalTransition(ParkingHistoryController.newInstance(wallId,true,payment)))
    }

    fun pushTargetedScreen(router: Router, wId: Long?, target: Controller, payOnStart: Boolean = false, isRoot: Boolean = false) {
        val pushController = WalletPaymentFragment.newInstance(wId, payOnStart)
        pushController.setTargetController(target)

        // isRoot replaces the top instead of pushing. The target is set either way.
        if (!isRoot) router.pushController(applyHorizontalTransition(pushController))
        else router.replaceTopController(applyHorizontalTransition(pushController))
    }

    fun pushParkingPayments(router: Router, sessionID: Long? = null, selectLot: Boolean = false) {
        router.pushController(applyVerticalTransition(AddPaypalController.newInstance(sessionID, selectLot)))
    }

    fun pushTransactionDetail(router: Router, sessionID: Long, payOnStart: Controller? = null, payment: Boolean = false) {
        router.pushController(
                RouterTransaction.with(PaymentMethodController.newInstance(sessionID, payOnStart, payment))
                        .pushChangeHandler(FadeChangeHandler(false))
                        .popChangeHandler(FadeChangeHandler())
        )
    }

    fun pushAboutScreen(router: Router) {
        val transaction = AboutController()
        router.setRoot(applyHorizontalTransition(transaction))
    }

    fun pushSessionDetails(router: Router, sessionID: Long) {
        // sessionID is passed as id, with null and false in the first two slots.
        router.pushController(applyHorizontalTransition(AddCardController.newInstance(null, false, id = sessionID)))
    }

    fun pushAccountScreen(router: Router) {
        val transaction = AccountController.newInstance()
        router.pushController(applyHorizontalTransition(transaction))
    }

    fun showNearbyZones(fragmentManager: FragmentManager, view: View) {
        val fragment = NearbyZonesFragment()
        // The fragment goes into the container whose id is view.id, so the view must have an id.
        // The tag allows a later lookup by findFragmentByTag.
        fragmentManager.beginTransaction()
            .replace(view.id, fragment, "NEARBY_ZONES_FRAGMENT")
            .commit()
    }

    fun showZoneDetailSheet(fragmentManager: FragmentManager, view: View) {
        val fragment = ZoneDetailBottomSheet()
        // Unlike showNearbyZones, this one also goes on the back stack.
        fragmentManager.beginTransaction()
            .replace(view.id, fragment, "ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")
            .addToBackStack(null)
            .commit()
    }

    fun showPoiDetailSheet(fragmentManager: FragmentManager, view: View) {
        val fragment = PoiDetailFragment()
        fragmentManager.beginTransaction()
            .replace(view.id, fragment, "POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
            .addToBackStack(null)
            .commit()
    }

    fun startOnboarding(activity: Activity) {
        val onboardingIntent = Intent(activity, OnBoardingActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the current task, so back from onboarding
        // cannot return here. That is why this activity is not finished explicitly.
        onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(onboardingIntent)
    }

    fun launchPagerScreen(activity: Activity) {
        val intent = Intent(activity, PagerActivity::class.java)
        // finish() follows startActivity so this screen leaves the back stack once the pager
        // opens.
        activity.apply {
            startActivity(intent)
            finish()
        }
    }

    companion object
}
