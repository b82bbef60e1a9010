// Stand-in for the Mapbox Maps SDK v10 gestures plugin (not served by any registry): the map view's
// touches go through the gestures library; a single tap calls the click listeners with the tapped
// coordinate and a drag calls the move listeners and pans the camera. No pitch, zoom or rotate
// gestures.
package com.mapbox.maps.plugin.gestures

import android.content.Context
import android.view.MotionEvent
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.android.gestures.StandardGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)

    /**
     * True consumes the move, and the camera stays where it is.
     */
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}

class GesturesPlugin internal constructor(map: MapboxMap, context: Context) {
    var pitchEnabled = true
    internal val clickListeners = mutableListOf<(Point) -> Boolean>()
    internal val moveListeners = mutableListOf<OnMoveListener>()

    /**
     * The click listeners run in the order they were added until one returns true.
     */
    internal val manager = AndroidGesturesManager(context).apply {
        setStandardGestureListener(object : StandardGestureDetector.SimpleStandardOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val point = map.coordinateForPixel(ScreenCoordinate(e.x.toDouble(), e.y.toDouble()))
                return clickListeners.toList().any { it(point) }
            }
        })
        setMoveGestureListener(object : MoveGestureDetector.OnMoveGestureListener {
            override fun onMoveBegin(detector: MoveGestureDetector): Boolean {
                moveListeners.toList().forEach { it.onMoveBegin(detector) }
                return true
            }

            override fun onMove(detector: MoveGestureDetector, distanceX: Float, distanceY: Float): Boolean {
                if (moveListeners.toList().none { it.onMove(detector) }) map.panBy(distanceX, distanceY)
                return true
            }

            override fun onMoveEnd(detector: MoveGestureDetector, velocityX: Float, velocityY: Float) {
                moveListeners.toList().forEach { it.onMoveEnd(detector) }
            }
        })
    }
}

val MapView.gestures: GesturesPlugin
    get() = plugins["MAPBOX_GESTURES_PLUGIN_ID"] as GesturesPlugin

private val MapboxMap.gestures get() = view.gestures

fun MapboxMap.addOnMapClickListener(onMapClickListener: (Point) -> Boolean) {
    gestures.clickListeners.add(onMapClickListener)
}

fun MapboxMap.addOnMoveListener(onMoveListener: OnMoveListener) {
    gestures.moveListeners.add(onMoveListener)
}
