/*
 * Filterable picker of Space items that narrows the list by space number, matching either exactly
 * or by substring depending on exactMatchOnly from the base class. hasFilter is true only when the
 * filter text is non-null and not blank.
 */
package io.parking.core.ui.widgets.picker.space

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import animators.PickerItemAnimators
import io.parking.core.data.space.Space
import itemanimators.FilteredItemAnimator
import itemanimators.PlainItemAnimator
import picker.FilterablePicker
import spaceadapter.SpaceAdapter
import app.styleable.ViewIds

class SpacePicker(context: Context, attrs: AttributeSet) : FilterablePicker(context, attrs) {

    init {
        adapter = SpaceAdapter()
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = PickerItemAnimators.create()
    }

    val hasFilter: Boolean
        get() = filterText != null && filterText?.isNotBlank() == true

    override fun filter(items: List<*>?, filterText:String?): List<*>? {
        // Replaces a FilteredItemAnimator with a PlainItemAnimator before filtering; after the
        // swap, later calls leave the animator unchanged.
        if (findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator is FilteredItemAnimator) {
            findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = PlainItemAnimator()
        }

        // Without a filter text no space matches
        return items?.filter {
            // Any item that is not a Space throws ClassCastException. Example: filter "12" matches
            // number "112" by substring, but only "12" when exactMatchOnly is set.
            val space = it as Space
            filterText != null &&
                if (exactMatchOnly) space.number == filterText
                else space.number.contains(filterText)
        }
    }
}
