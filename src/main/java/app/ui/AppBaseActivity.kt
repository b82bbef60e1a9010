/*
 * Base activity that, on creation, sets system UI flags, prepares the root content view, reports
 * the screen to analytics and reapplies a stored language. The support SDK is then given the
 * current locale's language. Subclasses supply the screen name, and the injected preferences are
 * read only after super.onCreate has run.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import app.injection.InjectableActivity
import app.ui.dialog.LocaleHelper
import com.helpshift.support.Support
import tracking.Analytics
import tracking.AnalyticsTracker
import util.LanguagePreferenceReader
import views.setUpRootView
import java.util.Locale
import javax.inject.Inject

abstract class AppBaseActivity : InjectableActivity()
{
  private lateinit var analytics: Analytics
  @Inject
  lateinit var sharedPreferences: SharedPreferences

  abstract fun getScreenName(): String

  /**
   * This will log a track analytics event
   */
  open fun trackEvent(eventName: String, values: Bundle)
  {
    analytics.logEvent(eventName, values)
  }

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT >= 23)
    {
      // LIGHT_STATUS_BAR | LAYOUT_FULLSCREEN | LAYOUT_STABLE
      window.decorView.systemUiVisibility = 9472
    }
    val content: ViewGroup = findViewById(android.R.id.content)
    content.setUpRootView()
    analytics = AnalyticsTracker(this)
    analytics.setCurrentScreen(this, getScreenName(), null)

    // Runs before Support.setSDKLanguage so the support SDK gets the locale after any stored
    // language has been applied.
    applyStoredLocale(this)
    Support.setSDKLanguage(LocaleHelper.getLocale(this).language)
  }

  private fun applyStoredLocale(context: Context)
  {
    // An empty stored language, or one equal to the current locale, leaves the locale as it is;
    // e.g. stored "fr" with current "en" sets Locale("fr").
    LanguagePreferenceReader(sharedPreferences).getLanguage()
      .takeIf { it.isNotEmpty() }
      ?.let { Locale(it) }
      ?.takeIf { it != LocaleHelper.getLocale(context) }
      ?.let { LocaleHelper.setLocale(it, context) }
  }
}
