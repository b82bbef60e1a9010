/*
 * Feeds a RecyclerView list of parking records that starts with one header row. Position 0 is
 * inflated and bound as a header showing headerText, and every other position becomes a suggestion
 * row showing the record's display name. getItemViewType picks the type, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder fills the row and sets a click listener that
 * pushes the tapped record into itemsSubject.
 */
package findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.ui.DiffListAdapter
import com.parkgenius.ParkGenius.R
import records.ParkingRecord

class NearbyMixedAdapter(
		private val headerText: String
) : DiffListAdapter<ParkingRecord, RecyclerView.ViewHolder>(diffCallback, 1) {
	companion object {
		private val diffCallback = object : DiffUtil.ItemCallback<ParkingRecord>() {
			// Records count as the same row when their ids match; areContentsTheSame then uses
			// equals to decide whether that row must be rebound.
			override fun areItemsTheSame(oldItem: ParkingRecord, newItem: ParkingRecord): Boolean =
					oldItem.id == newItem.id

			override fun areContentsTheSame(oldItem: ParkingRecord, newItem: ParkingRecord): Boolean =
					oldItem == newItem
		}
	}

	private fun ParkingRecord.getDisplayName(): String {
		// Falls back to the record's name whenever the formatter chain gives null, such as a
		// record with no addressFormatter.
		val name = addressFormatter?.format() ?: name
		return name
	}

	class HeaderViewHolder(
			val view: View
	) : RecyclerView.ViewHolder(view)

	class SuggestionViewHolder(
			val view: View
	) : RecyclerView.ViewHolder(view)

	override fun getItemViewType(position: Int): Int = when (position) {
		0 -> 0
		else -> 1
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when {
		holder is SuggestionViewHolder -> {
			val item = getItem(position)
			holder.view.findViewById<TextView>(R.id.textAddressName).text = item.getDisplayName()
			holder.itemView.setOnClickListener {
				itemsSubject.onNext(item)
			}
		}
		holder is HeaderViewHolder -> {
			holder.view.findViewById<TextView>(R.id.nearbySuggestionsLabel)
					.text = headerText
		}
		else -> Unit
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		return when (viewType) {
			0 -> {
				val view = inflater.inflate(
						R.layout.view_nearby_suggestions_list_header,
						parent,
						false
				)
				HeaderViewHolder(view)
			}
			1 -> {
				val view = inflater.inflate(
						R.layout.view_nearby_suggestions_list_item,
						parent,
						false
				)
				SuggestionViewHolder(view)
			}
			else -> throw IndexOutOfBoundsException("Invalid View Type: $viewType")
		}
	}
}
