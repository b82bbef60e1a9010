package itemanimators

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * The pickers' first animator: pills fade in as the list arrives.
 */
open class FilteredItemAnimator : DefaultItemAnimator() {
    init {
        addDuration = 200
        removeDuration = 120
    }
}
