package app.ui

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import of.o_2
import og.b_2

/**
 * Provides helper for an adapter which will diff updates
 * Item positions are shifted by [prefixCount]
 */
abstract class DiffListAdapter<T, VH : RecyclerView.ViewHolder> constructor(
        private val diffCallback: DiffUtil.ItemCallback<T>, private val prefixCount: Int = 0)
    : RecyclerView.Adapter<VH>() {

    protected val itemsSubject: b_2<T> = b_2.Q()
    val items: o_2<T> = itemsSubject

    private val differ by lazy {
        AsyncListDiffer<T>(OffsetUpdateCallback(this, prefixCount),
                AsyncDifferConfig.Builder<T>(diffCallback).build())
    }

    /**
     * Prefix rows are counted too: prefixCount 2 with 5 items gives 7.
     */
    override fun getItemCount(): Int = prefixCount + differ.currentList.size


    /**
     * position must be at least prefixCount; with prefixCount 2, position 2 is item 0 and position
     * 1 throws.
     */
    fun getItem(position: Int): T =
            differ.currentList[position - prefixCount]

    open fun submitItems(items: List<T>) {
        // Diffing runs off the main thread, so currentList and getItemCount change only once the
        // result is dispatched.
        differ.submitList(items)
    }

    /**
     * Shifts every differ position by offset so updates land after the prefix rows; offset 2 turns
     * position 0 into 2.
     */
    private class OffsetUpdateCallback(private val adapter: RecyclerView.Adapter<*>, private val offset: Int)
        : ListUpdateCallback {
        override fun a(from: Int, to: Int) = adapter.M(
                offsetPosition(from),
                offsetPosition(to))

        override fun b(position: Int, count: Int) = adapter.P(
                offsetPosition(position), count)

        override fun c(position: Int, count: Int) = adapter.Q(
                offsetPosition(position),
                count)

        override fun onChanged(position: Int, count: Int, payload: Any?) = adapter.notifyItemRangeChanged(
                offsetPosition(position),
                count, payload)

        fun offsetPosition(position: Int) = position + offset
    }
}
