/*
 * Lists zones in a RecyclerView through DiffListAdapter, with rows keyed by zone id. submitZones
 * hands each new list to the diff. setDistanceEnabled is a separate flag that redraws every row
 * when it flips. Each bound row reads its zone, the label given at construction and the device
 * locale, and a tap pushes the zone to itemsSubject.
 */
package findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.ui.DiffListAdapter
import app.ui.dialog.CurrencyFormatter
import app.ui.dialog.LocaleHelper
import com.parkgenius.ParkGenius.R
import io.parking.core.data.zone.Zone
import java.util.Locale

/**
 * The nearby zones: "<label> <number>", name and address, and the distance while location
 * services are on. A tap emits the zone on items.
 */
class NearbyZonesAdapter(private val label: String) : DiffListAdapter<Zone, NearbyZonesAdapter.ZoneViewHolder>(diffCallback) {
    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<Zone>() {
            override fun areItemsTheSame(oldItem: Zone, newItem: Zone): Boolean = oldItem.id == newItem.id

            // Distance is checked besides equality, so a zone whose only change is its distance
            // still counts as changed and its row is rebound.
            override fun areContentsTheSame(oldItem: Zone, newItem: Zone): Boolean =
                oldItem == newItem && oldItem.distance == newItem.distance
        }
    }

    private var distanceEnabled = false

    class ZoneViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    fun submitZones(zones: List<Zone>) = submitItems(zones)

    fun setDistanceEnabled(enabled: Boolean) {
        /**
         * The guard skips a full redraw when the flag is unchanged. A real change must rebind
         * every row, because the diff sees no change in the items.
         */
        if (distanceEnabled != enabled) {
            distanceEnabled = enabled
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder =
        ZoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_nearby_zone_item, parent, false))

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        val zone = getItem(position)
        val context = holder.view.context
        holder.view.findViewById<TextView>(R.id.nearbyZoneNumber).text = context.getString(R.string.nearby_zone_number, label, zone.number)
        holder.view.findViewById<TextView>(R.id.nearbyZoneName).text = zone.name
        holder.view.findViewById<TextView>(R.id.nearbyZoneAddress).text = zone.location.address
        val distance = zone.distance
        holder.view.findViewById<TextView>(R.id.nearbyZoneDistance).apply {
            // The distance row shows only when the flag is on and the zone has a distance. If
            // either is missing, the row is GONE and takes no space.
            visibility = if (distanceEnabled && distance != null) View.VISIBLE else View.GONE
            text = distance?.let {
                // Only a locale whose country is the US gets formatImperial, and every other
                // country gets formatMetric.
                if (LocaleHelper.getLocale(context).country == Locale.US.country) CurrencyFormatter.formatImperial(it)
                else CurrencyFormatter.formatMetric(it)
            }
        }
        // The listener is set again on each bind, so a recycled row emits the zone it currently
        // shows.
        holder.view.setOnClickListener { itemsSubject.onNext(zone) }
    }
}
