/*
 * Gives each picker list a new FilteredItemAnimator for item changes.
 */
package animators

import androidx.recyclerview.widget.RecyclerView
import itemanimators.FilteredItemAnimator

object PickerItemAnimators {
    fun create(): RecyclerView.ItemAnimator = FilteredItemAnimator()
}
