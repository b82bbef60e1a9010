/*
 * Builds a ViewPager2 of two or three fragment pages once app settings load successfully. It maps
 * the logical screens FIND_PARKING, ACTIVE_SESSION and ACCOUNT to page indices. Three pages,
 * starting with find parking, are used when find parking is enabled or a non-empty Mapbox POI JSON
 * exists; otherwise two pages start at active session. selectPage, the back handler and the
 * analytics listener each wait on viewModel.afterFlagsLoaded and combine its flag with
 * hasMapboxPoiJson to pick which index layout applies. A false signedOut value starts onboarding.
 */
package io.parking.core.ui.scenes.pager

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.session.active.ActiveSessionScreen
import app.settings.AppSettings
import app.ui.AppBaseActivity
import com.parkgenius.ParkGenius.R
import core.R as CoreR
import findparking.FindParkingFragment
import viewpager.ViewPagerCallback
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import javax.inject.Inject
import navigation.ScreenNavigator
import pages.PagerAdapter
import pages.PagerViewModel
import overlay.LoadingOverlay
import account.AccountScreen

class PagerActivity : AppBaseActivity() {

  @Inject
  lateinit var mainNavigationEventHandler: ScreenNavigator

  @Inject
  lateinit var viewModel: PagerViewModel

  /**
   * Stays false until a successful settings load sets it; the flag callbacks in selectPage,
   * onBackPressed and PageChangeListener read it.
   */
  private var hasMapboxPoiJson = false

  override fun getScreenName() = "core_navigation"

  val viewCache: MutableMap<Int, View> = LinkedHashMap()

  private lateinit var loadingOverlay: LoadingOverlay

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.view_pager)

    loadingOverlay = LoadingOverlay(this)

    viewModel.appSettings.observe(this, Observer { onSettingsLoaded(it!!) })
  }


  override fun onDestroy() {
    if (!isChangingConfigurations) {
      // Detach the pages unless the activity is only being recreated.
      (findCachedView(CoreR.id.pager) as ViewPager2).adapter = null
    }
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    // The same signedOutObserver instance is passed on every resume.
    viewModel.signedOut.reObserve(this, signedOutObserver)
  }

  fun findCachedView(id: Int): View? {
    return viewCache.getOrElse(id, {
      findViewById<View>(id)?.also { viewCache[id] = it }
    })
  }

  private fun onSignedOutChanged(signedOut: Boolean?) {
    // Only an explicit false starts onboarding; true and null do nothing.
    if (signedOut == false) {
      mainNavigationEventHandler.startOnboarding(this)
    }
  }

  private fun onSettingsLoaded(result: Resource<AppSettings>) {
    // Loading and error results leave the pager unbuilt; only SUCCESS creates the pages.
    when (result.status) {
      Status.SUCCESS -> {
        // Example: isFindParkingEnabled false with mapboxPoiJson "abc" gives hasPoiJson true, so
        // three pages are built. Null data makes both flags false and gives two pages.
        val findParking = result.data?.isFindParkingEnabled ?: false
        val hasPoiJson = result.data?.mapboxPoiJson?.isNotEmpty() ?: false
        hasMapboxPoiJson = hasPoiJson
        setupPager(findParking || hasPoiJson)
      }
      else -> {
      }
    }
  }

  private fun selectPageIndex(index: Int) {
    // A missing pager view makes this a no-op; otherwise the page is set without a smooth scroll.
    val pagerCurrent = findCachedView(CoreR.id.pager) as ViewPager2?
    pagerCurrent?.setCurrentItem(index, false)
  }

  /**
   * Logs an analytics event for each selected page, telling taps from swipes.
   */
  inner class PageChangeListener : ViewPagerCallback() {

    override fun onPageSelected(position: Int) {
      super.onPageSelected(position)
      // Starts empty and is filled by the branch matching the position; the value is tracked
      // inside the flags callback.
      var event = ""
      viewModel.afterFlagsLoaded { hasFindParking ->
        if (!hasFindParking && !hasMapboxPoiJson) {
          // Two-page layout: 1 is account and 0 is active session, and isDragging tells a swipe
          // from a tap.
          when (position) {
            1 -> if(!isDragging()) {
              event = "account_myaccount"
            }
            else {
              event = "account_swipe"
            }
            0 -> if(!isDragging()) {
              event = "account_exit_tap"
            }
            else {
              event = "account_exit_swipe"
            }
          }
        } else {
          // Three-page layout: 2 is account and 1 is active session; position 0 has no case here.
          when (position) {
            2 -> {
              if(!isDragging()) {
                event = "account_myaccount"
              } else {
                event = "account_swipe"
              }
            }
            1 -> {
              if(!isDragging()) {
                event = "account_exit_tap"
              } else {
                event = "account_exit_swipe"
              }
            }
          }
        }
        trackEvent(event, Bundle())
      }
    }
  }

  /**
   * Select the page for this PagerActivity to display.
   *
   * Query the [PagerViewModel] and check if find parking is enabled.
   */
  fun selectPage(page: PagerScreen) {
    viewModel.afterFlagsLoaded { hasFindParking ->
      if (!hasFindParking && !hasMapboxPoiJson) {
        when (page) {
          PagerScreen.ACTIVE_SESSION -> selectPageIndex(0)
          PagerScreen.ACCOUNT -> selectPageIndex(1)
          else -> selectPageIndex(0)
        }
      } else {
        when (page) {
          PagerScreen.FIND_PARKING -> selectPageIndex(0)
          PagerScreen.ACTIVE_SESSION -> selectPageIndex(1)
          PagerScreen.ACCOUNT -> selectPageIndex(2)
        }
      }
    }
  }

  private fun setupPager(hasFindParking: Boolean) {
    // New fragment instances are created on every call, in the same order the index mappings
    // expect.
    val fragments = if (hasFindParking) listOf(FindParkingFragment(), ActiveSessionScreen(), AccountScreen()) else
      listOf(ActiveSessionScreen(), AccountScreen())

    val pagerView = findCachedView(CoreR.id.pager) as ViewPager2
    pagerView.adapter = PagerAdapter(this, fragments)
    // The limit equals the page count, so every page stays created, for example 3 in the
    // three-page layout.
    pagerView.offscreenPageLimit = fragments.size


    selectPage(PagerScreen.ACTIVE_SESSION)
    // The analytics listener is attached only after the initial active session page has been
    // requested.
    pagerView.registerOnPageChangeCallback(PageChangeListener())
  }

  override fun onBackPressed() {
    // Two-page layout: from account (1), back returns to active session, and from anywhere else it
    // leaves. Three-page layout: from find parking (0) or account (2), back returns to active
    // session, while from 1 or with no pager it leaves.
    viewModel.afterFlagsLoaded { hasFindParking ->
      val pagerView = findCachedView(CoreR.id.pager) as ViewPager2?
      val currentItem = pagerView?.currentItem
      if (!hasFindParking && !hasMapboxPoiJson) {
        if (currentItem != null && currentItem == 1) {
          selectPage(PagerScreen.ACTIVE_SESSION)
        } else {
          super.onBackPressed()
        }
      } else {
        when (currentItem) {
          0 -> {
            selectPage(PagerScreen.ACTIVE_SESSION)
          }
          2 -> {
            selectPage(PagerScreen.ACTIVE_SESSION)
          }
          else -> {
            super.onBackPressed()
          }
        }
      }
    }
  }

  private val signedOutObserver = Observer<Boolean?> { onSignedOutChanged(it) }

  /**
   * Logical screens, whose page index depends on the current layout.
   */
  enum class PagerScreen {
    FIND_PARKING,
    ACTIVE_SESSION,
    ACCOUNT
  }


}
