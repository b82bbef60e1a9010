// Stand-in for the Mapbox Maps SDK v10 MapView (not served by any registry): a plain FrameLayout
// that draws the style's symbol layers over a flat background and turns touches into map gestures.
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin

open class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {
    private val mapboxMap = MapboxMap(this, mapInitOptions)

    /**
     * Only the plugins named in the init options exist; asking for another one throws.
     */
    internal val plugins: Map<String, Any> = mapInitOptions.plugins.associate {
        it.id to when (it.id) {
            "MAPBOX_GESTURES_PLUGIN_ID" -> GesturesPlugin(mapboxMap, context)
            "MAPBOX_COMPASS_PLUGIN_ID" -> CompassPlugin()
            "MAPBOX_LOCATION_COMPONENT_PLUGIN_ID" -> LocationComponentPlugin()
            else -> Unit
        }
    }

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(236, 232, 222))
    }

    fun getMapboxMap() = mapboxMap

    /**
     * Like the real map's surface, the map takes all the room its parent offers, even when added
     * with wrap_content.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mapboxMap.redraw(true)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mapboxMap.draw(canvas)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val gestures = plugins["MAPBOX_GESTURES_PLUGIN_ID"] as? GesturesPlugin
            ?: return super.onTouchEvent(event)
        gestures.manager.onTouchEvent(event)
        return true
    }
}
