/*
 * Shortcut picker variant that builds its ShortcutAdapter with a true flag, sets the list's start
 * and end padding from a dimension, adds a PickerItemDecoration and makes the left and right
 * images visible. The indicator overrides switch those two images, so callers hide the start or
 * end one and call showIndicators to bring both back.
 */
package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import animators.PickerItemAnimators
import com.parkgenius.ParkGenius.R
import io.parking.core.data.rate.Rate
import picker.PickerContracts
import picker.PickerItemDecoration
import shortcutadapter.ShortcutAdapter
import app.styleable.ViewIds

class V3ShortcutPicker(context: Context, attrs: AttributeSet) : PickerContracts<Rate.Shortcut, ShortcutAdapter, PickerContracts.AmountPickerListener<Rate.Shortcut>>(context, attrs) {
    init {
        adapter = ShortcutAdapter(context, true)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = PickerItemAnimators.create()
        // Only start and end padding change; top and bottom are read back from the RecyclerView so
        // their existing values are kept.
        findViewById<RecyclerView>(ViewIds.recyclerView).setPadding(
            resources.getDimensionPixelSize(R.dimen.shortcut_picker_start_end_padding),
            findViewById<RecyclerView>(ViewIds.recyclerView).paddingTop,
            resources.getDimensionPixelSize(R.dimen.shortcut_picker_start_end_padding),
            findViewById<RecyclerView>(ViewIds.recyclerView).paddingBottom
        )
        // The ?. calls skip layouts without these image views; both images start visible, as
        // showIndicators also sets them.
        findViewById<ImageView>(ViewIds.leftImage)?.visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.rightImage)?.visibility = View.VISIBLE
        findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(PickerItemDecoration(context))
    }

    override fun showIndicators() {
        findViewById<ImageView>(ViewIds.leftImage)?.visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.rightImage)?.visibility = View.VISIBLE
    }

    /**
     * GONE also removes the image's layout space, unlike INVISIBLE.
     */
    override fun hideEndIndicator() {
        findViewById<ImageView>(ViewIds.rightImage)?.visibility = View.GONE
    }

    override fun hideStartIndicator() {
        findViewById<ImageView>(ViewIds.leftImage)?.visibility = View.GONE
    }

    override fun setDuration(duration: Long) {
        adapter?.setDuration(duration)
    }
}
