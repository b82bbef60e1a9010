/*
 * Builds a bottom sheet dialog from the builder's properties inside one vertical LinearLayout: an
 * optional header, one row per entry in items, a dark gray divider and a cancel row. title, body,
 * items and layoutResId are read when build runs, so they must be set first. itemClickListener is
 * read only when a row is tapped. Each call to build makes a new dialog.
 */
package app.ui.dialog

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.parkgenius.ParkGenius.R

class BottomSheetBuilder(
    private val context: Context
) {

    var items: List<String> = listOf()

    var title: String? = null

    var body: String? = null

    /**
     * Null skips the header; any layout given here must contain titleTextView and bodyTextView.
     */
    var layoutResId: Int? = R.layout.view_basic_alert

    private val defaultItemClick = { _: BottomSheetDialog, _: Int -> }

    private val cancelListener = { it: BottomSheetDialog -> }

    /**
     * Receives the dialog and the zero-based row index; the default does nothing.
     */
    var itemClickListener: (BottomSheetDialog, Int) -> Unit = defaultItemClick

    fun build(): BottomSheetDialog {
        val container = LinearLayout(context).also {
            it.orientation = LinearLayout.VERTICAL
        }
        val bottomSheetDialog = BottomSheetDialog(context)
        bottomSheetDialog.setContentView(container)
        val inflater = LayoutInflater.from(context)
        layoutResId?.apply {
            val headerView = inflater.inflate(this, container, false)
            container.addView(headerView)
            headerView.findViewById<TextView>(R.id.titleTextView).apply {
                text = title
            }
            headerView.findViewById<TextView>(R.id.bodyTextView).apply {
                text = body
            }
        }
        // Add list items
        items.forEachIndexed { index, item ->
            val itemView = inflater.inflate(R.layout.view_menu_item, container, false)
            itemView.findViewById<TextView>(R.id.title).apply {
                text = item
            }
            itemView.setOnClickListener {
                // The index is the item's position in items, so tapping the second of ["A", "B"]
                // passes 1; the dialog is dismissed after the listener returns.
                itemClickListener.invoke(
                    bottomSheetDialog,
                    index
                )
                bottomSheetDialog.dismiss()
            }
            container.addView(itemView)
        }
        // Add a divider between options and the cancel button
        val divider = View(context).apply {
            // A height of 10 in LayoutParams is in pixels, so its size on screen varies with
            // density.
            val height = 10
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            )
            layoutParams = params
            setBackgroundColor(Color.DKGRAY)
        }
        container.addView(divider)
        // Add cancel button
        val cancelButton = inflater.inflate(R.layout.view_menu_item, container, false)
        cancelButton.findViewById<TextView>(R.id.title).apply {
            text = context.getString(R.string.cancel)
        }
        cancelButton.setOnClickListener {
            bottomSheetDialog.run {
                // cancelListener does nothing, so a cancel tap only dismisses the dialog.
                cancelListener.invoke(
                    bottomSheetDialog
                )
                dismiss()
            }
        }
        container.addView(cancelButton)
        return bottomSheetDialog
    }
}
