// Stand-in for the Mapbox Maps SDK v10 location component plugin (not served by any registry):
// keeps whether it is on and its puck; the stand-in has no location source and draws no puck.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D

class LocationComponentPlugin internal constructor() {
    var enabled = false
    var locationPuck: LocationPuck2D? = null
}

val MapView.location: LocationComponentPlugin
    get() = plugins["MAPBOX_LOCATION_COMPONENT_PLUGIN_ID"] as LocationComponentPlugin
