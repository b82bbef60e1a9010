package mapview

import android.content.Context
import android.view.MotionEvent
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView

/**
 * The find-parking map inside the pager: while a finger is on the map, the pager does not take
 * the gesture, so dragging the map sideways pans it instead of changing page.
 */
class CustomMapView(context: Context, mapInitOptions: MapInitOptions) : MapView(context, mapInitOptions) {

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.dispatchTouchEvent(event)
    }
}
