/*
 * Conductor screen that shows the chosen app language and opens the language list when its row is
 * tapped. The language code comes from SettingsViewModel, and an empty code falls back to the
 * locale that LocaleHelper reads from the activity. Click listeners are set in both onViewCreated
 * and onAttach, and the screen registers itself with ScreenTracker under the name settings.
 */
package app.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import app.ui.dialog.CurrencyFormatter
import app.ui.dialog.LocaleHelper
import com.bluelinelabs.conductor.Controller
import com.parkgenius.ParkGenius.R
import navigation.ScreenNavigator
import tracking.ScreenTracker
import java.util.Locale
import javax.inject.Inject

/**
 * Screen displays current settings.
 */
class SettingsController : PaymentScreenController() {

    @Inject
    internal lateinit var viewModel: SettingsViewModel

    @Inject
    internal lateinit var mainNavigationEventHandler: ScreenNavigator

    init {
        // RETAIN_DETACH keeps the inflated view while the controller is detached, so onAttach can
        // run again on the same view.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    private var trackedScreenName = "settings"

    override fun getScreenName() = trackedScreenName

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    /**
     * A code such as fr gives Locale(fr). An empty code uses the activity's locale, or stays an
     * empty Locale when no activity is attached.
     */
    private val selectedLanguage: Locale
        get() = viewModel.getSelectedLanguage()
                .let {
                    var locale = Locale(it)
                    if (it == "") {
                        activity?.let {
                            locale = LocaleHelper.getLocale(it)
                        }
                    }
                    locale
                }

    private fun showSelectedLanguage(view: View) {
        selectedLanguage.let {
            // getDisplayLanguage(it) names the language in that same language, so fr shows as
            // français.
            view.findViewById<TextView>(ViewIds.languageText).text = CurrencyFormatter.format(it.getDisplayLanguage(it))
        }
    }

    private fun onLanguageRowClicked(view: View) {
        // Only the language row acts; a click from any other view passes through with no effect.
        when (view.id) {
            R.id.langStringContainer -> {
                analytics.logEvent("select_language", null)
                mainNavigationEventHandler.pushLanguageList(router)
            }
        }
    }

    private fun setUpClickListeners() {
        val clickables = listOf(
                view?.findViewById<LinearLayout>(R.id.langStringContainer),
                view?.findViewById<SwitchCompat>(R.id.notifySwitch)
        )
        clickables.forEach {
            it?.setOnClickListener {
                onLanguageRowClicked(it)
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_settings, container, false)


    /**
     * The controller's view is set only once onViewCreated has returned, and the listeners read it.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        setUpClickListeners()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        bindToolbar(toolbar)
        setUpClickListeners()
        showSelectedLanguage(view)
    }
}
