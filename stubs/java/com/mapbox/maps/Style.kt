// Stand-in for the Mapbox Maps SDK v10 Style (not served by any registry): a loaded style holds the
// sources, layers (bottom to top) and images the app adds; nothing is fetched from the style URI.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor(val styleURI: String, private val map: MapboxMap) {
    @PublishedApi internal val sources = LinkedHashMap<String, Source>()
    @PublishedApi internal val layers = mutableListOf<Layer>()
    internal val images = HashMap<String, Pair<Bitmap, Boolean>>()

    /**
     * An SDF image is drawn as a mask in the layer's icon colour.
     */
    fun addImage(imageId: String, bitmap: Bitmap, sdf: Boolean) {
        images[imageId] = bitmap to sdf
        changed()
    }

    internal fun changed() = map.redraw(false)
}
