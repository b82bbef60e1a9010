/*
 * Subclasses supply the row identity and content checks and their own view holders.
 */
package app.ui.dialog

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * A picker's row adapter: the rows are [currentList], swapped in with a diff by [submitList]; a
 * row tap goes to [selectionListener].
 */
abstract class DiffListAdapter<T, S> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun interface SelectionListener<S> {
        fun onAmountSelected(item: S)
    }

    /**
     * Does nothing until a listener is set, so taps before that are dropped.
     */
    var selectionListener: SelectionListener<S> = SelectionListener { }

    var currentList: List<T>? = null
        private set

    abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean

    abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean

    override fun getItemCount(): Int = currentList?.size ?: 0

    /**
     * A null list is diffed as empty but stored as null, and getItemCount then gives 0. The diff
     * runs on the calling thread.
     */
    fun submitList(list: List<T>?) {
        val old = currentList.orEmpty()
        val new = list.orEmpty()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = areItemsTheSame(old[oldPosition], new[newPosition])
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = areContentsTheSame(old[oldPosition], new[newPosition])
        })
        // Assigned before dispatching, so the counts and binds that the dispatched updates trigger
        // read the new list.
        currentList = list
        diff.dispatchUpdatesTo(this)
    }
}
