// Stand-in for the Mapbox Maps SDK v10 camera animation plugin (not served by any registry). The
// stand-in does not animate: the camera reaches its target at once.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

class MapAnimationOptions private constructor(val duration: Long?) {
    class Builder {
        private var duration: Long? = null
        fun duration(duration: Long) = apply { this.duration = duration }
        fun build() = MapAnimationOptions(duration)
    }
}

@Suppress("UNUSED_PARAMETER")
fun MapboxMap.flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) =
    setCamera(cameraOptions)
