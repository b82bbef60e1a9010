/*
 * Reads launch options from the intent, hosts a Conductor router, and drives onboarding from the
 * login view model's isLoggedIn value. When logged in, it either opens the main screen or, with
 * profile setup enabled, waits for a user id. It then opens main only if that user finished
 * onboarding, and otherwise logs out and shows the start screen. When not logged in and the router
 * is empty, it shows the stored notifications and then the start screen. Intent extras can also
 * request a PIN entry screen right after the start screen is set.
 */
package io.parking.core.ui.activities.onboarding

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.parkgenius.ParkGenius.R
import core.R as CoreR
import app.ui.AppBaseActivity
import app.ui.dialog.SessionTracker
import app.ui.dialog.NotificationHandler
import app.config.AppConfig
import app.config.LoginType
import io.parking.core.data.auth.AuthService
import io.parking.core.data.reObserve
import io.parking.core.data.usersettings.UserSettingsProvider
import javax.inject.Inject
import util.LanguagePreferenceReader
import login.DefaultOnBoardingScreen
import login.EmailEntryController
import login.AuthNavigator
import login.LoginViewModel
import pin.ui.PinViewModel
import terms.accept.TermsAcceptController

class OnBoardingActivity : AppBaseActivity() {

  lateinit var router: Router

  @Inject
  lateinit var navigationHandler: AuthNavigator

  @Inject
  lateinit var onBoardingViewModel: LoginViewModel

  @Inject
  lateinit var userSettings: UserSettingsProvider

  @Inject
  lateinit var preferences: AppConfig

  private var screenName = "onboarding"

  val viewCache: MutableMap<Int, View> = LinkedHashMap()

  private val sessionTracker = SessionTracker

  private var fbAvailable: Boolean = false

  private var skipToPin: Boolean = false

  /**
   * These defaults are replaced in onCreate by getStringExtra, which gives null when the extra is
   * missing.
   */
  private var authMethod: String? = ""

  private var loginId: String? = ""

  private var token: String? = ""

  override fun getScreenName(): String {
    return screenName
  }

  override fun onBackPressed() {
    if (!router.handleBack()) {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Extras are read before the router and observer are set up, because showOnboardingScreen,
    // reached from the observer, depends on them.
    fbAvailable = intent.getBooleanExtra("fbAvailable", false)
    skipToPin = intent.getBooleanExtra("skipToPin", false)
    authMethod = intent.getStringExtra("authMethod")
    loginId = intent.getStringExtra("loginId")
    token = intent.getStringExtra("token")
    setContentView(R.layout.activity_onboarding)
    router = Conductor.attachRouter(this, findCachedView(CoreR.id.root) as ChangeHandlerFrameLayout, savedInstanceState)

    // Every later change of the login state is routed through onAuthenticated.
    onBoardingViewModel.isLoggedIn.reObserve(this, Observer { onAuthenticated(it) })
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        router.popCurrentController()
      }
    }
    // Returns true for every item, including those not handled, so no item falls through to
    // default handling.
    return true
  }

  fun findCachedView(id: Int): View? {
    return viewCache.getOrElse(id, {
      findViewById<View>(id)?.also { viewCache[id] = it }
    })
  }

  /**
   * Show list of notifications.
   */
  private fun showNotifications() {
    val language = LanguagePreferenceReader(sharedPreferences)
    val notifications = language.notifications()
    // Notifications are shown one after another, in the order the reader returns them.
    for (notification in notifications) {
      NotificationHandler.show(this, notification)
    }
  }

  private fun observeOnboardingFlow() {
    if (preferences.isSetupProfileScreenDuringOnboarding()) {
      // Profile setup waits for a user id before choosing a screen; without it, main opens
      // immediately.
      onBoardingViewModel.userId.observe(this, Observer { onOnboardingStatusChanged(it) })
    } else {
      navigationHandler.openMain(router)
    }
  }

  private fun onOnboardingStatusChanged(userId: Long?) {
    // A null id means no user is known yet, so nothing happens until a real id arrives.
    if (userId == null) {
      return
    }
    if (userSettings.getOnboardingFlowCompleted(userId)) {
      navigationHandler.openMain(router)
    } else {
      // A user whose onboarding flow is not completed is logged out before the start screen is
      // shown.
      onBoardingViewModel.logout()
      showOnboardingScreen()
    }
  }

  /**
   * Display the onboarding start screen, chosen from the preferences and the preferred login type.
   * When requested by the intent, open the PIN entry for the given login right away.
   */
  private fun showOnboardingScreen() {

    // With the terms screen first, the terms controller receives the preferred login type's string
    // form. Otherwise EMAIL opens email entry and any other type opens the default screen; all
    // three get fbAvailable.
    val onboardingScreen: Controller = if (preferences.isTermsScreenBeforeGetStartedScreen()) {
      TermsAcceptController.newInstance(fbAvailable, onBoardingViewModel.preferredLoginType.toString())
    } else {
      when (onBoardingViewModel.preferredLoginType) {
        LoginType.EMAIL -> EmailEntryController.create(fbAvailable)
        else -> DefaultOnBoardingScreen.newInstance(fbAvailable)
      }
    }
    // setRoot replaces the whole controller stack, so earlier onboarding screens are discarded.
    router.setRoot(RouterTransaction.with(onboardingScreen))

    // Session tracking is cleared each time the start screen is shown.
    clearSessionTracking()

    if (skipToPin) {
      // Only an exact match with PHONE's name selects PHONE; null, empty or any other value falls
      // back to EMAIL.
      val method = if (authMethod == AuthService.Method.PHONE.name) {
        AuthService.Method.PHONE
      } else {
        AuthService.Method.EMAIL
      }
      // This runs after setRoot, so the start screen is already the root when PIN entry is
      // requested. A missing loginId becomes an empty string, while token is passed on as-is and
      // may be null.
      navigationHandler.openPinEntry(router,
          method,
          loginId ?: "",
          token,
          true,
          clearTop = false,
          fromAutoLogin = true,
          mode = PinViewModel.PinMode.Enter)
    }

  }

  /**
   *
   * Observes the get started screen for changes on authenticated.
   * If true... observe onboarding flow.
   */
  private fun onAuthenticated(authenticated: Boolean) {
    if (authenticated) {
      observeOnboardingFlow()
    } else if (!router.hasRootController()) {
      showNotifications()
      showOnboardingScreen()
    }
  }

  fun clearSessionTracking() {
    sessionTracker.clear()
  }
}
