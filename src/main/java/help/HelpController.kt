/*
 * Runs as a payment-screen controller that lists languages from the app settings. onViewCreated
 * binds the toolbar, then observes loadSettings and builds a new adapter each time settings with
 * data arrive. Tapping a row stores the locale's language code in the user settings and recreates
 * the activity.
 */
package help

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.AppSettingsRepository
import app.ui.PaymentScreenController
import app.ui.dialog.CurrencyFormatter
import com.parkgenius.ParkGenius.R
import io.parking.core.data.usersettings.UserSettingsRepository
import tracking.ScreenTracker
import java.util.Locale
import javax.inject.Inject

/**
 * The language picker of the settings: the languages the app settings enable (enabled_locales),
 * each named in its own language. The one picked becomes the app's language, and the activity
 * starts again in it.
 */
class HelpController : PaymentScreenController() {

    @Inject
    lateinit var settingsRepository: AppSettingsRepository

    @Inject
    lateinit var userSettingsRepository: UserSettingsRepository

    override fun getScreenName() = "select_language"

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_language_list, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bindToolbar(view.findViewById<Toolbar>(R.id.toolbar), showBackButton = true, label = resources?.getString(R.string.language) ?: "")
        val list = view.findViewById<RecyclerView>(R.id.languageList)
        list.layoutManager = LinearLayoutManager(activity)
        // Each settings value with data replaces the whole adapter, while results without data
        // leave the previous list showing.
        settingsRepository.loadSettings().observe(this) { resource ->
            resource.data?.let { settings -> list.adapter = LanguageAdapter(settings.enabledLocales.map { Locale.forLanguageTag(it.trim()) }) }
        }
    }

    private fun select(locale: Locale) {
        // Only the language code is stored, so a tag such as "en-GB" is saved as "en" and the
        // region is lost.
        userSettingsRepository.selectedLanguage = locale.language
        // The activity is recreated after the value is stored so the restarted activity can read
        // it; with no activity, nothing restarts.
        activity?.recreate()
    }

    private inner class LanguageAdapter(private val locales: List<Locale>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = locales.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_menu_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val locale = locales[position]
            // Each locale names itself, so Locale.FRENCH gives "français" before
            // CurrencyFormatter.format is applied.
            holder.itemView.findViewById<TextView>(R.id.title).text = CurrencyFormatter.format(locale.getDisplayLanguage(locale))
            // The listener is set again on each bind, so a recycled row selects the locale it
            // currently shows.
            holder.itemView.setOnClickListener { select(locale) }
        }
    }
}
