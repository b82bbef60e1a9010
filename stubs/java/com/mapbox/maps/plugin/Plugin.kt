// Stand-in for the Mapbox Maps SDK v10 plugin types (not served by any registry): the plugins a map
// view is created with, and the 2D location puck.
package com.mapbox.maps.plugin

import android.graphics.drawable.Drawable

sealed class Plugin(val id: String) {
    class Mapbox(id: String) : Plugin(id)
}

class LocationPuck2D(val bearingImage: Drawable? = null)
