/*
 * Rebuilds a horizontal list of zone options whenever any input setter runs, and reports back
 * through Listener. update assembles the list in a fixed order: a location request card, then
 * matching nearby zones, then matching recent zones not already listed, and finally a card for the
 * typed number. Scrolling reports the first visible option and asks for more when the end is
 * reached. Taps on the location card go to onLocationRequested, and taps on any other card go to
 * onItemSelected.
 */
package io.parking.core.ui.widgets.picker.zone

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.styleable.ViewIds
import com.parkgenius.ParkGenius.R
import io.parking.core.data.zone.Zone
import picker.PickerItemDecoration
import zonelist.ZoneItems.ZoneOption
import zonelist.ZoneItems.ZoneType

/**
 * Zone cards to pick from under the zone entry: a location request while nearby zones are on but
 * the location is not, then nearby and recent zones whose number starts with the typed text, and
 * the typed number itself when no card has exactly that number.
 */
class ZonePicker(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface Listener {
        fun onLocationRequested()

        fun onItemSelected(item: ZoneOption)

        fun onLoadMore()

        fun onVisibleItemChanged(item: ZoneOption?)
    }

    private var listener: Listener? = null
    private var locationEnabled = false
    private var nearbyEnabled = false
    private var locationPhrase = ""
    private var entryText = ""
    private var nearbyZones: List<Zone> = emptyList()
    private var recentZones: List<Zone> = emptyList()
    private var options: List<ZoneOption> = emptyList()
    /**
     * The last option sent to onVisibleItemChanged, so an unchanged first option is not reported
     * again.
     */
    private var firstVisible: ZoneOption? = null
    private val title: TextView
    private val recyclerView: RecyclerView
    private val adapter = OptionAdapter()

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_zone_picker, this, true)
        title = findViewById(R.id.zonePickerTitle)
        recyclerView = findViewById(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(PickerItemDecoration(context))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                reportVisible()
                // More is asked for only on a rightward scroll that has reached the end, for
                // example dx = 5 with no room left to the right. Scrolling back to the left never
                // triggers it.
                if (dx > 0 && !recyclerView.canScrollHorizontally(1)) listener?.onLoadMore()
            }
        })
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
        reportVisible()
    }

    fun setLocationEnabled(enabled: Boolean) {
        locationEnabled = enabled
        update()
    }

    fun setNearbyEnabled(enabled: Boolean) {
        nearbyEnabled = enabled
        update()
    }

    fun setLocationPhrase(phrase: String) {
        locationPhrase = phrase
        update()
    }

    fun setNearbyZones(zones: List<Zone>) {
        nearbyZones = zones
        update()
    }

    fun setRecentZones(zones: List<Zone>) {
        recentZones = zones
        update()
    }

    fun setZoneEntryText(text: String) {
        // Trimmed so " 12 " matches a zone numbered 12. An empty entry matches every zone, since
        // every number starts with the empty string.
        entryText = text.trim()
        update()
    }

    fun setTitle(text: String?) {
        title.text = text
        title.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun update() {
        val matches = { zone: Zone -> zone.number.startsWith(entryText, ignoreCase = true) }
        val list = mutableListOf<ZoneOption>()
        // The request card only appears while nearby zones are wanted and location is off, and it
        // then comes first.
        if (nearbyEnabled && !locationEnabled) {
            list += ZoneOption(ZoneType.TYPE_LOCATION_REQUEST, context.getString(R.string.zone_picker_use_location, locationPhrase))
        }
        // With nearby zones off, the nearby list is ignored entirely, even if it was set.
        if (nearbyEnabled) list += nearbyZones.filter(matches).map { ZoneOption(ZoneType.TYPE_NEARBY, it.location.address.orEmpty(), it) }
        // Recent zones already listed as nearby are skipped by id, so such a zone shows once, as a
        // nearby card.
        list += recentZones.filter(matches).filter { recent -> list.none { it.zone?.id == recent.id } }
            .map { ZoneOption(ZoneType.TYPE_RECENT, it.location.address.orEmpty(), it) }
        // The typed-number card is added only when no listed zone has exactly that number,
        // ignoring case. For example, entry "12" with only a zone "123" still adds it, but a zone
        // "12" does not.
        if (entryText.isNotEmpty() && list.none { it.zone?.number.equals(entryText, ignoreCase = true) }) {
            list += ZoneOption(ZoneType.TYPE_NO_NEARBY, entryText)
        }
        options = list
        adapter.notifyDataSetChanged()
        reportVisible()
    }

    private fun reportVisible() {
        val position = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // Before layout, NO_POSITION falls back to the first option. An empty list yields null.
        val visible = options.getOrNull(if (position == RecyclerView.NO_POSITION) 0 else position)
        // A null result is reported every time, not only on change, so the listener hears of an
        // empty list on each call.
        if (visible != firstVisible || visible == null) {
            firstVisible = visible
            listener?.onVisibleItemChanged(visible)
        }
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.zoneCardNumber)
        val detail: TextView = view.findViewById(R.id.zoneCardDetail)
    }

    private inner class OptionAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = options.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.view_zone_picker_item, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val option = options[position]
            when (option.type) {
                ZoneType.TYPE_LOCATION_REQUEST -> {
                    holder.number.text = context.getString(R.string.zone_picker_location_title)
                    holder.detail.text = option.address
                }
                ZoneType.TYPE_NO_NEARBY -> {
                    holder.number.text = option.address
                    holder.detail.text = context.getString(R.string.zone_picker_search_number)
                }
                else -> {
                    holder.number.text = option.zone?.number
                    // Zone cards show the zone's name, falling back to its address when the name
                    // is null.
                    holder.detail.text = option.zone?.name ?: option.address
                }
            }
            // The listener is read at click time, so a listener set after binding still gets the
            // taps.
            holder.itemView.setOnClickListener {
                if (option.type == ZoneType.TYPE_LOCATION_REQUEST) listener?.onLocationRequested()
                else listener?.onItemSelected(option)
            }
        }
    }
}
