package tracking

import timber.log.Timber

/**
 * Notes in the log each time a bottom sheet settles in a state other than half expanded.
 */
object BottomSheetStateTracker {
    var changes = 0
        private set

    fun track() {
        changes++
        Timber.d("bottom sheet state changed (%d)", changes)
    }
}
