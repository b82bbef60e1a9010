/*
 * Backs a RecyclerView adapter with an AsyncListDiffer, so each submitted list is diffed in the
 * background and only the changed rows are notified. The first prefixCount adapter positions are
 * kept for other rows. The item count and every diff callback are shifted by that offset.
 * Subclasses can emit through itemsSubject, and callers observe those emissions through items.
 */
package app.ui

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Provides helper for an adapter which will diff updates
 * Item positions are shifted by [prefixCount]
 */
abstract class DiffListAdapter<T, VH : RecyclerView.ViewHolder> constructor(
        private val diffCallback: DiffUtil.ItemCallback<T>, private val prefixCount: Int = 0)
    : RecyclerView.Adapter<VH>() {

    protected val itemsSubject: PublishSubject<T> = PublishSubject.create()
    val items: Observable<T> = itemsSubject

    /**
     * Built on first access; the differ keeps the current list that getItemCount and getItem read.
     */
    private val differ by lazy {
        AsyncListDiffer<T>(OffsetUpdateCallback(this, prefixCount),
                AsyncDifferConfig.Builder<T>(diffCallback).build())
    }

    override fun getItemCount(): Int = prefixCount + differ.currentList.size


    /**
     * The position must be at least prefixCount: with prefixCount 2, position 2 maps to index 0,
     * while position 1 gives index -1 and throws.
     */
    fun getItem(position: Int): T =
            differ.currentList[position - prefixCount]

    open fun submitItems(items: List<T>) {
        differ.submitList(items)
    }

    private class OffsetUpdateCallback(private val adapter: RecyclerView.Adapter<*>, private val offset: Int)
        : ListUpdateCallback {
        override fun onMoved(from: Int, to: Int) = adapter.notifyItemMoved(
                offsetPosition(from),
                offsetPosition(to))

        override fun onInserted(position: Int, count: Int) = adapter.notifyItemRangeInserted(
                offsetPosition(position), count)

        override fun onRemoved(position: Int, count: Int) = adapter.notifyItemRangeRemoved(
                offsetPosition(position),
                count)

        override fun onChanged(position: Int, count: Int, payload: Any?) = adapter.notifyItemRangeChanged(
                offsetPosition(position),
                count, payload)

        /**
         * With an offset of 1, an insert that the differ reports at list index 0 is notified to
         * the adapter at position 1.
         */
        fun offsetPosition(position: Int) = position + offset
    }
}
