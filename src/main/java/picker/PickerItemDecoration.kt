/*
 * Adds the picker_item_spacing dimension as a left offset to each pill after the first, so gaps
 * fall only between pills, never before the first one.
 */
package picker

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.parkgenius.ParkGenius.R

/**
 * Even spacing between the pills of a picker.
 */
class PickerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val space = context.resources.getDimensionPixelSize(R.dimen.picker_item_spacing)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) outRect.left = space
    }
}
