/*
 * Feeds a RecyclerView list of nearby suggestions where every row uses one item layout.
 * onCreateViewHolder inflates it, and onBindViewHolder writes the suggestion's display name and
 * pushes the suggestion into itemsSubject when the row is tapped.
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
import results.NearbySuggestion

internal class NearbySuggestionsAdapter : DiffListAdapter<NearbySuggestion, NearbySuggestionsAdapter.SuggestionViewHolder>(diffCallback) {
	companion object {
		private val diffCallback = object : DiffUtil.ItemCallback<NearbySuggestion>() {
			// Rows match by id, and equals on the whole suggestion decides whether a matching row
			// is rebound.
			override fun areItemsTheSame(oldItem: NearbySuggestion, newItem: NearbySuggestion): Boolean =
					oldItem.id == newItem.id

			override fun areContentsTheSame(oldItem: NearbySuggestion, newItem: NearbySuggestion): Boolean =
					oldItem == newItem
		}
	}

	private fun NearbySuggestion.getDisplayName(): String {
		val name = addressFormatter?.format() ?: name
		return name
	}

	class SuggestionViewHolder(
			val view: View
	) : RecyclerView.ViewHolder(view)

	override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
		val item = getItem(position)
		holder.view.findViewById<TextView>(R.id.textAddressName).text = item.getDisplayName()
		/**
		 * The listener is set on each bind, replacing the one left by the holder's previous item,
		 * so a recycled row reports its current suggestion.
		 */
		holder.itemView.setOnClickListener {
			itemsSubject.onNext(item)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(
				R.layout.view_nearby_suggestions_list_item,
				parent,
				false
		)
		return SuggestionViewHolder(view)
	}
}
