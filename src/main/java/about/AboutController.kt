/*
 * Shows the resource links from the app settings as a list and opens a tapped one with an
 * ACTION_VIEW intent. The settings repository is observed once the view exists. Each result that
 * is not LOADING rebuilds the adapter from the links that have a non-blank url. The empty text
 * shows only when no such link remains. A tap goes through open, which shows the server error
 * message when no app can handle the link.
 */
package about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.AppSettingsRepository
import app.styleable.ViewIds
import app.ui.PaymentScreenController
import com.parkgenius.ParkGenius.R
import extensions.visibleOrGone
import io.parking.core.data.InAppLink
import io.parking.core.data.Status
import tracking.ScreenTracker
import javax.inject.Inject

/**
 * The resources screen: the links the app settings offer (in_app_links_json), each opened in the
 * browser.
 */
class AboutController : PaymentScreenController() {

    @Inject
    lateinit var settingsRepository: AppSettingsRepository

    override fun getScreenName() = "resources"

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_about, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        bindToolbar(view.findViewById<Toolbar>(R.id.toolbar), showBackButton = true, label = resources?.getString(R.string.resources_label) ?: "")
        val list = view.findViewById<RecyclerView>(ViewIds.linksList)
        list.layoutManager = LinearLayoutManager(activity)
        // The observation is owned by this controller, so updates follow its lifecycle. LOADING
        // results are skipped, so the list and the empty text change only on later results. An
        // error with no data yields an empty list, and the empty text shows.
        settingsRepository.loadSettings().observe(this) { resource ->
            if (resource.status == Status.LOADING) return@observe
            // Links with a null or blank url are dropped so no row parses a missing address; for
            // example, three links where one has url "" give two rows.
            val links = resource.data?.inAppLinks.orEmpty().filter { !it.url.isNullOrBlank() }
            list.adapter = LinksAdapter(links)
            view.findViewById<View>(ViewIds.linksEmptyText).visibleOrGone(links.isEmpty())
        }
    }

    private fun open(link: InAppLink) {
        try {
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
        } catch (e: ActivityNotFoundException) {
            // Reached when no activity can view the parsed uri; the generic server error is shown
            // and the screen stays open.
            showServerError()
        }
    }

    private inner class LinksAdapter(private val links: List<InAppLink>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = links.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_menu_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val link = links[position]
            // A link with no title shows its url as the row text.
            holder.itemView.findViewById<TextView>(R.id.title).text = link.title ?: link.url
            holder.itemView.setOnClickListener { open(link) }
        }
    }
}
