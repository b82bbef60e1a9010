package widgets

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

/**
 * Lifts the toolbar with a shadow once the list under it is scrolled away from its top.
 */
class ToolbarScrollListener(private val toolbar: Toolbar, private val activity: Activity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val lifted = recyclerView.canScrollVertically(-1)
        toolbar.elevation = if (lifted) 4 * activity.resources.displayMetrics.density else 0f
    }
}
