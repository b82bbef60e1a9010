/*
 * Shows Rate.Shortcut items through a ShortcutAdapter built from the context alone, and attaches
 * the adapter and the shared item animator in init.
 */
package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import animators.PickerItemAnimators
import io.parking.core.data.rate.Rate
import picker.PickerContracts
import shortcutadapter.ShortcutAdapter
import app.styleable.ViewIds

open class ShortcutPicker(context: Context, attrs: AttributeSet) : PickerContracts<Rate.Shortcut, ShortcutAdapter, PickerContracts.AmountPickerListener<Rate.Shortcut>>(context, attrs) {

    init {
        adapter = ShortcutAdapter(this.context)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = PickerItemAnimators.create()
    }

    /**
     * Open so subclasses can replace it; it delegates to the adapter and does nothing while the
     * adapter is null.
     */
    open fun clearSelection() {
        adapter?.clearSelection()
    }

    /**
     * The duration goes only to the adapter and is dropped while the adapter is null.
     */
    override fun setDuration(duration: Long) {
        adapter?.setDuration(duration)
    }
}
