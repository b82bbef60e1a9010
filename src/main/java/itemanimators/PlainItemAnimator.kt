package itemanimators

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Used once the user filters: short moves and no change flicker while typing.
 */
class PlainItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
        addDuration = 0
        removeDuration = 0
    }
}
