/*
 * Hosts a Conductor router in the activity's root layout and decides where to send the user. On
 * each resume while the router is still empty, it subscribes to the terms status. An accepted
 * status either opens the pager screen or roots the router at the terms screen, depending on a
 * preference. Any other status opens the pager screen, and an error roots the terms screen. Each
 * resume also re-registers the user observer, which passes every non-null user to the session
 * tracker and to analytics.
 */
package io.parking.core.ui.activities.main

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.firebase.analytics.FirebaseAnalytics
import com.parkgenius.ParkGenius.R
import core.R as CoreR
import app.ui.AppBaseActivity
import app.ui.dialog.SessionTracker
import app.config.AppConfig
import io.parking.core.data.Resource
import io.parking.core.data.reObserve
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.User
import javax.inject.Inject
import navigation.ScreenNavigator
import terms.TermsViewModel
import terms.accept.TermsAcceptController

class MainActivity : AppBaseActivity() {

  @Inject
  lateinit var preferences: AppConfig

  @Inject
  lateinit var mainNavigationEventHandler: ScreenNavigator

  lateinit var router: Router

  @Inject
  lateinit var viewModel: TermsViewModel

  /**
   * Maps view ids to views for findCachedView, so each id found is looked up with findViewById
   * once per activity instance.
   */
  val viewCache: MutableMap<Int, View> = LinkedHashMap()

  private val userTracker = SessionTracker

  override fun getScreenName() = "main"

  override fun onBackPressed() {
    // The router pops its own controller stack first, and only when it has nothing to pop does the
    // activity's default back handling run.
    if (!router.handleBack()) {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    // The router must exist before onResume reads hasRootController. Passing savedInstanceState
    // lets Conductor restore its controller stack after the activity is recreated.
    router = Conductor.attachRouter(this, findCachedView(CoreR.id.root) as ChangeHandlerFrameLayout, savedInstanceState)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        // Home pops the top controller and consumes the item; every other item returns false so
        // default handling applies.
        router.popCurrentController()
        return true
      }
    }
    return false
  }

  override fun onResume() {
    super.onResume()

    // The same userObserver instance is passed on every resume rather than a new lambda each time.
    viewModel.user.reObserve(this, userObserver)
    // Once any controller is the root, later resumes skip the terms subscription entirely.
    if (!router.hasRootController()) {
      viewModel.disposable = viewModel.termsStatus
          .doOnDispose { disposeSubscription() }
          .subscribe({ onTermsStatus(it) }, ::onTermsError)
    }
  }

  private val userObserver = Observer<User> { user -> onUserChanged(user) }

  fun findCachedView(id: Int): View? {

    // A cached view is returned directly; otherwise findViewById runs and only a non-null result
    // is stored, so an id that is not found is searched again on the next call.
    return viewCache.getOrElse(id, {
      findViewById<View>(id)?.also { viewCache[id] = it }
    })
  }

  /**
   * Dispose the subscription if it exists for terms acceptance.
   */
  private fun disposeSubscription() {
    viewModel.disposable?.dispose()
  }

  /**
   * Routes the user depending on whether the terms have been accepted.
   */
  private fun onTermsStatus(accepted: Boolean) {
    if (accepted) {
      // With the terms screen placed before get started, the current documents are observed for
      // acceptance and the pager screen opens; without it, the terms controller becomes the router
      // root.
      if (preferences.isTermsScreenBeforeGetStartedScreen()) {
        viewModel.documents.reObserve(this, Observer { submitTermsIds(it) })
        mainNavigationEventHandler.launchPagerScreen(this)
      } else {
        router.setRoot(RouterTransaction.with(TermsAcceptController.newInstance()))
      }
    } else {
      mainNavigationEventHandler.launchPagerScreen(this)
    }
  }

  /**
   * Accept documents by ids.
   */
  private fun submitTermsIds(resource: Resource<List<TermsAndConditions>>) {
    val terms = resource.data
    // Null or empty data makes no accept call; otherwise every document id is sent in list order.
    if (!terms.isNullOrEmpty()) {
      val documentIds = arrayListOf<String>()
      for (term in terms) {
        documentIds.add(term.id)
      }
      viewModel.acceptDocs(documentIds)
    }
  }

  private fun onTermsError(e: Throwable?) {
    router.setRoot(RouterTransaction.with(TermsAcceptController.newInstance()))
  }

  private fun onUserChanged(user: User?) {
    user?.let {
      identifyUser(it)
      val analytics = FirebaseAnalytics.getInstance(this)
      // A null id leaves the analytics user id unset; otherwise the id goes through toLong and
      // back to a string.
      it.id?.let { id -> analytics.setUserId(id.toLong().toString()) }
    }
  }

  fun identifyUser(user: User) {
    userTracker.identify(user)
  }
}
