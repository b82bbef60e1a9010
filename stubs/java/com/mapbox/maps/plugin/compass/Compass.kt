// Stand-in for the Mapbox Maps SDK v10 compass plugin (not served by any registry): keeps its
// settings; the stand-in draws no compass.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassPlugin internal constructor() {
    var fadeWhenFacingNorth = true
}

val MapView.compass: CompassPlugin
    get() = plugins["MAPBOX_COMPASS_PLUGIN_ID"] as CompassPlugin
