/*
 * Shows app screens for the navigation layer. Most methods wrap a Conductor controller in a
 * RouterTransaction, using the inherited horizontal or vertical helpers, an explicit fade pair, or
 * TransitionHelper. They then push it, set it as the router's root, or replace the top. Several
 * methods call setTargetController on the new controller before it is added. Three methods swap
 * Android fragments into a given view's container through a FragmentManager, and two start
 * activities directly; ScreenNavigator declares no fields of its own, so each call acts only on
 * the router, manager or activity passed in.
 */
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
import app.sms.LocationHistoryController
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

class ScreenNavigator : ControllerTransitions() {

    /**
     * Despite the method name, this pushes a HelpController with the horizontal transition,
     * keeping the previous screen on the back stack.
     */
    fun pushLanguageList(router: Router) {
        router.pushController(applyHorizontalTransition(HelpController()))
    }

    /**
     * EntryFragment.create always gets false as its first argument here. A null selectedZone is
     * passed through unchanged, and fade handlers are set for both showing and popping.
     */
    fun pushCreateSession(router: Router, selectedZone: String?, asRoot: Boolean, useV3RatePicker: Boolean) {
        val trans = RouterTransaction.with(EntryFragment.create(false, selectedZone, useV3RatePicker))
            .pushChangeHandler(FadeChangeHandler())
            .popChangeHandler(FadeChangeHandler())

        // asRoot sets the root instead of pushing the same fade transaction. The early
        // return keeps the push from also running.
        if (asRoot) {
            router.setRoot(trans)
            return
        }
        router.pushController(trans)
    }

    fun pushCheckoutPaymentList(
        fromPurchaseWallet: Boolean,
        walletFlags: List<Boolean>?,
        router: Router,
        zoneId: Long,
        quoteId: Long,
        paymentOptions: List<String>?,
        userWallets: List<Long>?,
        target: Controller) {
        // The order here differs from this method's own parameters: walletFlags comes before
        // fromPurchaseWallet, which goes last.
        val controller = PaymentListController.newInstance(zoneId, quoteId,
            paymentOptions, userWallets, walletFlags, fromPurchaseWallet)
        // The target is linked before pushController, so the controller already carries it when
        // the router adds it.
        controller.setTargetController(target)
        router.pushController(applyHorizontalTransition(controller))
    }

    /**
     * With only the router given, the defaults produce AddCardController.newInstance(null, false,
     * false).
     */
    fun pushAddCard(router: Router, quoteId: Long? = null, fromPurchaseWallet: Boolean = false, fromCardList: Boolean = false) {
        router.pushController(applyHorizontalTransition(AddCardController.newInstance(quoteId, fromPurchaseWallet, fromCardList)))
    }

    fun pushPaymentMethods(
        router: Router,
        target: Controller?,
        fromEditWallet: Boolean = false,
        paymentOptions: List<String>? = null,
        asRoot: Boolean = false
    ) {
        // Arguments go by name, so only fromEditWallet and paymentOptions are set here. A null
        // target is handed to setTargetController as is.
        val controller = SelectionListController.newInstance(fromEditWallet = fromEditWallet, paymentOptions = paymentOptions)
        controller.setTargetController(target)
        // asRoot sets the root instead of pushing. Both wrap the same controller in the horizontal
        // transition.
        if (asRoot)
            router.setRoot(applyHorizontalTransition(controller))
        else router.pushController(applyHorizontalTransition(controller))
    }

    fun pushWalletCurrency(router: Router, walletId: Long, walletCurrency: String) {
        // The walletId and walletCurrency pair passes straight to the controller's factory.
        router.pushController(applyHorizontalTransition(WalletCurrencyController.newInstance(walletId, walletCurrency)))
    }

    fun pushReportScreen(router: Router) {
        // Despite the name, this sets VehicleListFragment as the new root rather than pushing it,
        // so the router's existing back stack is replaced. pushVehicleList does exactly the same.
        router.setRoot(applyHorizontalTransition(VehicleListFragment()))
    }

    fun pushVehicleEdit(router: Router, location: Location? = null, vehicleId: Long = 0L) {
        // Without a location only the vehicle id is passed, by name. Otherwise the location's cc
        // and state go first, and vehicleId defaults to 0.
        val trans =
            if (location == null) VehicleEditController.newInstance(id = vehicleId)
            else VehicleEditController.newInstance(location.cc, location.state, vehicleId)

        router.pushController(applyHorizontalTransition(trans))
    }

    fun pushSupport(router: Router) {
        val trans = RouterTransaction.with(SupportFragment())
        // The root transition comes from the common applyRootTransition extension applied to a
        // plain transaction, not from the inherited horizontal or vertical helpers.
        router.setRoot(applyRootTransition(trans))
    }

    fun pushConfirmPayment(router: Router, quoteId: Long, sessionId: Long? = null, isQuickPark: Boolean = false, zoneName: String, spaceOrLPN: String, zoneNumber: String, zoneSmsEnabled: Boolean? = false,
                           fromActiveSessions: Boolean = false, addedCardId: Long? = null, showMultipleWalletOffers: Boolean = true, locationType: String
    ) {
        // zoneName, spaceOrLPN, zoneNumber and locationType have no defaults and must be given.
        // newInstance takes zoneNumber before spaceOrLPN, the reverse of this signature's order,
        // and gets quoteId only after the three names.
        val request = ConfirmPaymentController.newInstance(zoneName, zoneNumber, spaceOrLPN, quoteId, sessionId, isQuickPark, zoneSmsEnabled, fromActiveSessions, addedCardId, showMultipleWalletOffers, locationType)

        // Both paths tag the transaction "ConfirmPaymentTag" so it can be looked up by that tag.
        // fromActiveSessions uses the vertical transition, and otherwise TransitionHelper does the
        // push.
        if (fromActiveSessions){
            router.pushController(applyVerticalTransition(request).tag("ConfirmPaymentTag"))
        }else{
            TransitionHelper.push(router, request, tag = "ConfirmPaymentTag")
        }
    }

    fun showCountrySelection(router: Router, targetController: Controller, currentCountryISO: String) {
        // targetController goes into newInstance instead of through setTargetController, and this
        // push carries no tag.
        TransitionHelper.push(router, CountryListController.newInstance(currentCountryISO, targetController))
    }

    fun pushDocument(router: Router, fileName: String?) {
        // fileName may be null and is passed by name.
        router.pushController(applyHorizontalTransition(SearchController.newInstance(fileName = fileName)))
    }

    fun pushVehicleList(router: Router) {
        // This is identical to pushReportScreen: VehicleListFragment becomes the root with the
        // horizontal transition.
        router.setRoot(applyHorizontalTransition(VehicleListFragment()))
    }

    fun pushAppReview(router: Router, userId: Long) {
        // FadeChangeHandler(false) leaves the previous controller's view in place on push, so it
        // stays behind the bottom sheet. The pop handler uses the default constructor.
        router.pushController(
            RouterTransaction.with(AppReviewBottomSheet.create(userId))
                .pushChangeHandler(FadeChangeHandler(false))
                .popChangeHandler(FadeChangeHandler())
        )
    }

    fun pushProfile(router: Router) {
        // ProfileController replaces the whole back stack as the new root.
        router.setRoot(applyHorizontalTransition(ProfileController()))
    }

    fun pushParkingDetails(router: Router, cardId: Long, fromPurchaseWallet: Boolean = false) {
        // The first argument is null and cardId is passed by name as id. fromPurchaseWallet
        // fills the second slot.
        router.pushController(applyHorizontalTransition(AddCardController.newInstance(null, fromPurchaseWallet, id = cardId)))
    }

    fun pushParkingHistory(router: Router, sessionId: Long) {
        // Only sessionId is passed; pushSessionDetail opens the same controller with more
        // arguments.
        router.pushController(applyHorizontalTransition(ParkingHistoryController.newInstance(sessionId))
        )
    }

    fun pushEditWallet(router: Router, walletId: Long) {
        // walletId is the only input the edit screen receives.
        router.pushController(applyHorizontalTransition(EditWalletController.newInstance(walletId)))
    }

    fun pushSmsPreferences(router: Router, sessionId: Long) {
        // This uses the same fade pair as pushAppReview and pushAddTime, keeping the view below
        // attached on push.
        router.pushController(
            RouterTransaction.with(LocationHistoryController.newInstance(sessionId))
                .pushChangeHandler(FadeChangeHandler(false))
                .popChangeHandler(FadeChangeHandler())
        )
    }

    fun pushSessionDetail(router: Router, sessionId: Long, useV3RatePicker: Boolean) {
        // This uses the same controller as pushParkingHistory, but with true and useV3RatePicker
        // added and a vertical transition.
        router.pushController(applyVerticalTransition(ParkingHistoryController.newInstance(sessionId,true,useV3RatePicker)))
    }

    /**
     * With replaceTop, the current top controller is removed, so going back skips it. Otherwise
     * that controller stays below the wallet screen.
     */
    fun pushWalletPayment(router: Router, quoteId: Long?, target: Controller, fromCheckoutCardList: Boolean = false, replaceTop: Boolean = false) {
        val controller = WalletPaymentFragment.newInstance(quoteId, fromCheckoutCardList)
        controller.setTargetController(target)

        // replaceTop replaces the top instead of pushing. The target is set either way.
        if (!replaceTop) router.pushController(applyHorizontalTransition(controller))
        else router.replaceTopController(applyHorizontalTransition(controller))
    }

    fun pushAddPaypal(router: Router, quoteId: Long? = null, fromPurchaseWallet: Boolean = false) {
        // Unlike the card flow in pushAddCard, PayPal opens with the vertical transition. quoteId
        // and fromPurchaseWallet pass straight through.
        router.pushController(applyVerticalTransition(AddPaypalController.newInstance(quoteId, fromPurchaseWallet)))
    }

    fun pushAddTime(router: Router, sessionId: Long, target: Controller? = null, useV3RatePicker: Boolean = false) {
        // target, which may be null, goes into newInstance rather than through
        // setTargetController.
        router.pushController(
                RouterTransaction.with(PaymentMethodController.newInstance(sessionId, target, useV3RatePicker))
                        .pushChangeHandler(FadeChangeHandler(false))
                        .popChangeHandler(FadeChangeHandler())
        )
    }

    fun pushAboutScreen(router: Router) {
        val transaction = AboutController()
        // AboutController replaces the whole back stack as the new root.
        router.setRoot(applyHorizontalTransition(transaction))
    }

    fun pushEditCard(router: Router, cardId: Long) {
        // cardId is passed as id, with null and false in the first two slots.
        router.pushController(applyHorizontalTransition(AddCardController.newInstance(null, false, id = cardId)))
    }

    fun pushAccountScreen(router: Router) {
        val transaction = AccountController.newInstance()
        // This is pushed rather than set as root, unlike pushProfile and pushAboutScreen.
        router.pushController(applyHorizontalTransition(transaction))
    }

    fun showNearbyZones(fragmentManager: FragmentManager, view: View) {
        val fragment = NearbyZonesFragment()
        // replace() removes whatever fragment sits in the view's container. Without
        // addToBackStack, back does not bring the old fragment back, and commit() only schedules
        // the change.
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
        // This is the same tagged replace as showZoneDetailSheet, so back also restores the
        // previous fragment.
        fragmentManager.beginTransaction()
            .replace(view.id, fragment, "POI_DETAIL_BOTTOM_SHEET_FRAGMENT")
            .addToBackStack(null)
            .commit()
    }

    fun startOnboarding(activity: Activity) {
        val onboardingIntent = Intent(activity, OnBoardingActivity::class.java)
        // NEW_TASK with CLEAR_TASK clears the existing task, so onboarding becomes its only
        // activity. The caller is not finished explicitly because clearing removes it.
        onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(onboardingIntent)
    }

    fun launchPagerScreen(activity: Activity) {
        val intent = Intent(activity, PagerActivity::class.java)
        activity.apply {
            startActivity(intent)
            // Finishing the caller keeps back from returning to it. Unlike startOnboarding, other
            // activities already in the task remain.
            finish()
        }
    }

    companion object
}
