package viewpager

import androidx.viewpager2.widget.ViewPager2

/**
 * A page callback that knows whether the user is dragging, to tell swipes from taps.
 */
open class ViewPagerCallback : ViewPager2.OnPageChangeCallback() {
    private var dragging = false

    fun isDragging(): Boolean = dragging

    override fun onPageScrollStateChanged(state: Int) {
        super.onPageScrollStateChanged(state)
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) dragging = true
        else if (state == ViewPager2.SCROLL_STATE_IDLE) dragging = false
    }
}
