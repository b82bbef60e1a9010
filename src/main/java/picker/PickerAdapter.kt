/*
 * Keeps the list and the selected item; submitItems and select both redraw every row with
 * notifyDataSetChanged. Binding compares each item with selectedItem by equals to set the selected
 * state, and each click goes through onClick. Subclasses supply only label.
 */
package picker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parkgenius.ParkGenius.R

/**
 * The pills of a picker: one per item, the selected one highlighted. A tap selects the item and
 * reports it through onItemClick.
 */
abstract class PickerAdapter<T> : RecyclerView.Adapter<PickerAdapter.PillHolder>() {

    class PillHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.pillText)
    }

    var items: List<T> = emptyList()
        private set

    var selectedItem: T? = null
        protected set

    var onItemClick: ((T) -> Unit)? = null

    abstract fun label(item: T): CharSequence

    fun submitItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun select(item: T?) {
        selectedItem = item
        notifyDataSetChanged()
    }

    fun clearSelection() = select(null)

    protected open fun onClick(item: T) {
        // The item is selected before the listener runs, so the listener already sees it as
        // selectedItem.
        select(item)
        onItemClick?.invoke(item)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PillHolder =
        PillHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_picker_item, parent, false))

    override fun onBindViewHolder(holder: PillHolder, position: Int) {
        val item = items[position]
        holder.text.text = label(item)
        // With nothing selected, selectedItem is null and no non-null item is highlighted.
        holder.itemView.isSelected = item == selectedItem
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
