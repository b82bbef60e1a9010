// Stand-in for the Mapbox Maps SDK v10 camera types (not served by any registry): camera options and
// state, screen coordinates, map size and coordinate bounds.
package com.mapbox.maps

import com.mapbox.geojson.Point

/**
 * A field left null keeps the map's current value when the options are applied.
 */
class CameraOptions private constructor(
    val center: Point?,
    val zoom: Double?,
    val bearing: Double?,
    val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, zoom, bearing, pitch)
    }
}

class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

fun CameraState.toCameraOptions(): CameraOptions =
    CameraOptions.Builder().center(center).zoom(zoom).bearing(bearing).pitch(pitch).build()

/**
 * In screen pixels from the top left of the map view.
 */
class ScreenCoordinate(val x: Double, val y: Double)

class Size(val width: Float, val height: Float)

class CoordinateBounds(val southwest: Point, val northeast: Point) {
    fun latitudeSpan() = northeast.latitude() - southwest.latitude()
}
