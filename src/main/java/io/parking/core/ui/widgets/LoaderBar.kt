package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * A thin progress bar under the toolbar: running while something loads, filled when done.
 */
class LoaderBar(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    init {
        max = 100
        isIndeterminate = true
    }

    fun show() {
        isIndeterminate = true
        visibility = View.VISIBLE
    }

    /** Fills the bar and leaves it shown. */
    fun complete() {
        isIndeterminate = false
        progress = max
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.INVISIBLE
    }

    fun dismiss() {
        isIndeterminate = false
        progress = 0
        visibility = View.GONE
    }
}
