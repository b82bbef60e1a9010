package picker

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A picker whose pills follow the typed text: all items while the text is blank, else what
 * [filter] keeps.
 */
abstract class FilterablePicker(context: Context, attrs: AttributeSet?) :
    PickerContracts<Any?, RecyclerView.Adapter<*>, PickerContracts.AmountPickerListener<*>>(context, attrs),
    SearchController {

    private var allItems: List<Any?>? = null

    /** Every item set, whatever the filter shows. */
    val items: List<Any?>? get() = allItems

    var filterText: String? = null
        set(value) {
            field = value
            refresh()
        }

    var exactMatchOnly = false

    abstract fun filter(items: List<*>?, filterText: String?): List<*>?

    override fun setItems(items: List<Any?>?) {
        allItems = items
        refresh()
    }

    override fun search(text: String, clearText: Boolean) {
        filterText = if (clearText) null else text
    }

    private fun refresh() {
        val text = filterText
        super.setItems(if (text.isNullOrBlank()) allItems else filter(allItems, text)?.toList())
    }
}
