/*
 * Drives the splash screen by observing SplashViewModel's state and event LiveData and turning
 * each state into a scene change or a hand-off to onboarding. LOADING shows the initial-load scene
 * and starts a throb animation. UPDATE_REQUIRED waits for that animation to end, signalled through
 * throbDone, before switching to the upgrade scene. The pass and PIN states load the user and
 * launch onboarding once that load settles, and events are only forwarded to analytics. The
 * animation field is assigned only when the loading scene enters, so LOADING must be handled
 * before runAfterThrob or navigateAfterResource touch it.
 */
package io.parking.core.ui.scenes.splash

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.ui.PaymentScreenController
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.user.User
import javax.inject.Inject
import login.AuthNavigator
import navigation.ActivityLauncher
import app.ui.dialog.NotificationHandler
import tracking.ScreenTracker
import androidx.transition.Scene
import com.jakewharton.rxbinding2.view.clicks
import extensions.addDisposable
import extensions.transitionTo
import io.reactivex.subjects.PublishSubject
import app.styleable.ViewIds

class SplashFragment : PaymentScreenController() {

    @Inject
    lateinit var splashViewModel: SplashViewModel

    @Inject
    lateinit var navigator: AuthNavigator

    private lateinit var splashNavigationHandler: ActivityLauncher

    private lateinit var animation: Animation

    /**
     * Emits true each time the throb animation ends. As a PublishSubject it replays nothing, so a
     * subscriber added after an end only sees later ends.
     */
    private val throbDone: PublishSubject<Boolean> =
        PublishSubject.create<Boolean>()

    override fun getScreenName() = "splash"

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View {
        return inflater.inflate(R.layout.view_splash, container, false)
    }

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Created before the observers are registered, because the navigation callbacks read this
        // field.
        splashNavigationHandler = ActivityLauncher()

        // Registered before checkLoggedIn runs, so the LOADING value set in the view model's init
        // reaches this observer first.
        splashViewModel.state.observe(this) { state ->
            handleSplashState(view, state)
        }
        deleteNotificationChannels()
        splashViewModel.checkLoggedIn()
        splashViewModel.events.observe(this) { event ->
            handleSplashEvent(event)
        }
    }

    private fun handleSplashState(
        view: View,
        state: SplashViewModel.SplashState?
    ) {
        // ENTER_PIN is the only state that passes pinFailed = true, which makes navigation carry
        // the stored PIN and credentials. PASS_PIN_FAILED navigates like PASS and also shows an
        // authentication error.
        when (state) {
            SplashViewModel.SplashState.LOADING -> {
                showLoadingScene(view)
            }
            SplashViewModel.SplashState.UPDATE_REQUIRED -> {
                showUpgradeRequired(view)
            }
            SplashViewModel.SplashState.PASS -> {
                observeUserAndNavigate(facebookLogin = false, pinFailed = false)
            }
            SplashViewModel.SplashState.PASS_FB -> {
                observeUserAndNavigate(facebookLogin = true, pinFailed = false)
            }
            SplashViewModel.SplashState.ENTER_PIN -> {
                observeUserAndNavigate(facebookLogin = false, pinFailed = true)
            }
            SplashViewModel.SplashState.PASS_PIN_FAILED -> {
                observeUserAndNavigate(facebookLogin = false, pinFailed = false)
                showErrorMessage(R.string.error_account_authentication)
            }
            else -> { }
        }
    }

    /**
     * Each event is tracked under the analytics name stored on its enum constant.
     */
    private fun handleSplashEvent(event: SplashViewModel.SplashEvent?) {
        when (event) {
            SplashViewModel.SplashEvent.FACEBOOK_LOGIN ->
                analytics.track(SplashViewModel.SplashEvent.FACEBOOK_LOGIN.event)
            SplashViewModel.SplashEvent.AUTO_LOGIN_SUCCESS ->
                analytics.track(SplashViewModel.SplashEvent.AUTO_LOGIN_SUCCESS.event)
            SplashViewModel.SplashEvent.AUTO_LOGIN_FAIL ->
                analytics.track(SplashViewModel.SplashEvent.AUTO_LOGIN_FAIL.event)
            SplashViewModel.SplashEvent.AUTO_LOGIN_MISSING_KEYS -> {
                // Copies the constant's shared flag map into a Bundle. For example, a blank stored
                // PIN gives user_pin=true and the other three keys false. If params were null, the
                // bundle would be tracked empty.
                val bundle = Bundle()
                SplashViewModel.SplashEvent.AUTO_LOGIN_MISSING_KEYS.params?.let { params ->
                    for ((key, value) in params) {
                        bundle.putBoolean(key, value)
                    }
                }
                analytics.track(SplashViewModel.SplashEvent.AUTO_LOGIN_MISSING_KEYS.event, bundle)
            }
            null -> { }
        }
    }

    // Removes the numbered notification channels from 303303 up to the current channel id.
    private fun deleteNotificationChannels() {
        // Without an attached activity, nothing is deleted.
        val context = activity ?: return
        // Notification channels only exist from Android O, so older versions skip deletion.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val lastId: Int = NotificationHandler.instance.maxChannelId()
            // The range is half-open, so the channel whose id equals maxChannelId() is kept. If
            // that id is not above FIRST_CHANNEL, the loop does not run.
            for (i in NotificationHandler.FIRST_CHANNEL until lastId) {
                notificationManager.deleteNotificationChannel(i.toString())
            }
        }
    }

    private fun showLoadingScene(view: View) {
        val sceneRoot: FrameLayout = view.findViewById(ViewIds.sceneRoot)
        val scene = Scene.getSceneForLayout(
            sceneRoot, R.layout.scene_initial_load, activity!!
        )
        // The throb can only start in the enter action, once the scene layout containing the throb
        // image is in place.
        scene.setEnterAction {
            startThrobAnimation(view)
        }
        scene.transitionTo(activity, null)
    }

    private fun startThrobAnimation(view: View) {
        // A fresh animation is loaded each time the loading scene enters, replacing the field that
        // runAfterThrob and navigateAfterResource use.
        animation = AnimationUtils.loadAnimation(activity, R.anim.rob_throb)
        animation.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                // This end callback is what lets UPDATE_REQUIRED proceed through runAfterThrob.
                override fun onAnimationEnd(animation: Animation) {
                    throbDone.onNext(true)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            }
        )
        val root: FrameLayout = view.findViewById(ViewIds.sceneRoot)
        val throbImage = root.findViewById<ImageView>(ViewIds.throbImage)
        throbImage.startAnimation(animation)
    }

    /**
     * Each call asks the view model for a new user LiveData and adds another observer, once per
     * navigating state.
     */
    private fun observeUserAndNavigate(facebookLogin: Boolean, pinFailed: Boolean) {
        splashViewModel.loadUser()
            .observe(this) { resource ->
                navigateAfterResource(facebookLogin, pinFailed,resource)
            }
    }

    private fun navigateAfterResource(
        facebookLogin: Boolean,
        pinFailed: Boolean,
        resource: Resource<User>
    ) {
        // LOADING resources are ignored. Both SUCCESS and ERROR stop the throb and continue to
        // onboarding, so a failed user load still leaves the splash.
        when (resource.status) {
            Status.SUCCESS, Status.ERROR -> {
                animation.cancel()
                // The PIN, auth method and temporary password are read from the view model at this
                // moment. They hold whatever authenticateAutoLogin last stored, or their defaults.
                if (pinFailed) {
                    splashNavigationHandler.startOnBoardingWithLogin(activity, facebookLogin, pinFailed, splashViewModel.pin, splashViewModel.authMethod, splashViewModel.temporaryPassword)
                } else {
                    splashNavigationHandler.startOnBoardingWithLogin(activity, facebookLogin, pinFailed)
                }
            }
            else -> { }
        }
    }

    private fun showUpgradeRequired(view: View) {
        runAfterThrob(UpgradeRequiredAction(view, this))
    }

    /**
     * Stored as a function value, so runAfterThrob can run the upgrade-scene switch later, once
     * throbDone fires.
     */
    private class UpgradeRequiredAction(
        private val view: View,
        private val fragment: SplashFragment
    ) : () -> Unit {

        override fun invoke() {
            val sceneRoot: FrameLayout = view.findViewById(ViewIds.sceneRoot)
            val scene = Scene.getSceneForLayout(
                sceneRoot, R.layout.scene_upgrade_required, fragment.activity!!
            )
            // Binding runs in the enter action because the upgrade text and button only exist
            // after the scene layout is inflated.
            scene.setEnterAction { bindUpgradeView(view, fragment) }
            scene.transitionTo(
                fragment.activity, R.transition.transition_upgrade_required_scene
            )
        }

        companion object {
            private fun bindUpgradeView(view: View, splashFragment: SplashFragment) {
                val appName = view.resources.getString(R.string.app_name)
                val copy = view.findViewById<TextView>(ViewIds.upgradeDescription)
                copy.text =
                    view.resources.getString(R.string.upgrade_description, appName)
                splashFragment.analytics
                    .trackActivity(splashFragment.activity as Activity, "login_update_required", null)
                val update = view.findViewById<Button>(ViewIds.updateButton)
                update.clicks()
                    .subscribe { onUpdateClicked(splashFragment, it) }
            }

            /**
             * The click's Unit value is ignored; each click opens the store listing and tracks the
             * tap.
             */
            private fun onUpdateClicked(splashFragment: SplashFragment, unit: Unit) {
                splashFragment.splashNavigationHandler.openStoreListing(splashFragment.activity)
                splashFragment.analytics.track("login_update_now", null)
            }
        }
    }

    private fun runAfterThrob(onThrob: () -> Unit) {
        // Limiting the throb to one repeat lets it reach onAnimationEnd, which pushes true into
        // throbDone.
        animation.repeatCount = 1
        // The subscription is kept with the controller's other disposables.
        disposables.addDisposable(
            throbDone.subscribe { onThrobDone(onThrob, it) }
        )
    }

    companion object {
        /**
         * throbDone only ever emits true, so the action runs on every throb end after
         * subscription.
         */
        private fun onThrobDone(onThrob: () -> Unit, done: Boolean) {
            if (done) {
                onThrob.invoke()
            }
        }
    }
}
