package picker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.styleable.ViewIds
import app.ui.dialog.DiffListAdapter
import com.parkgenius.ParkGenius.R

/**
 * A horizontal row of pills to pick one item from. Subclasses set [adapter]; a [PickerAdapter]
 * (or a list adapter of selectable amounts) gets the items from [setItems] and reports taps to the
 * listener. Scrolling to the end asks the
 * listener for more; the start and end indicators follow what is scrolled out of sight. The
 * listener takes items of type T (a filterable picker's items are typed by its subclass).
 */
abstract class PickerContracts<T, A : RecyclerView.Adapter<*>, L : PickerContracts.AmountPickerListener<*>>(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    interface AmountPickerListener<T> {
        fun onItemSelected(item: T)

        fun onLoadMore() {}

        fun onNothingSelected() {}
    }

    private var pickerListener: L? = null

    var adapter: A? = null
        set(value) {
            field = value
            @Suppress("UNCHECKED_CAST")
            (value as? PickerAdapter<T>)?.onItemClick = { item -> (pickerListener as AmountPickerListener<T>?)?.onItemSelected(item) }
            (value as? DiffListAdapter<T, T>)?.selectionListener =
                DiffListAdapter.SelectionListener { item -> (pickerListener as AmountPickerListener<T>?)?.onItemSelected(item) }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_picker, this, true)
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    updateIndicators(recyclerView)
                    if (dx > 0 && !recyclerView.canScrollHorizontally(1)) pickerListener?.onLoadMore()
                }
            })
        }
    }

    private fun updateIndicators(recyclerView: RecyclerView) {
        showIndicators()
        if (!recyclerView.canScrollHorizontally(-1)) hideStartIndicator()
        if (!recyclerView.canScrollHorizontally(1)) hideEndIndicator()
    }

    open fun setDuration(duration: Long) {}

    open fun showIndicators() {}

    open fun hideEndIndicator() {}

    open fun hideStartIndicator() {}

    open fun setItems(items: List<T>?) {
        @Suppress("UNCHECKED_CAST")
        (adapter as? PickerAdapter<T>)?.submitItems(items.orEmpty())
        (adapter as? DiffListAdapter<T, *>)?.submitList(items)
        if (items.isNullOrEmpty()) pickerListener?.onNothingSelected()
    }

    fun setListener(listener: L?) {
        pickerListener = listener
    }

    fun getListener(): L? = pickerListener
}
