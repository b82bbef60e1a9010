// Stand-in for the Mapbox Maps SDK v10 style layer extensions (not served by any registry): a layer
// draws the features of one source; a style keeps its layers bottom to top.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style

abstract class Layer(val layerId: String, val sourceId: String) {
    internal var style: Style? = null
}

/**
 * Adds the layer on top. Fails when the style already has a layer with this id.
 */
fun Style.addLayer(layer: Layer) {
    check(layers.none { it.layerId == layer.layerId }) { "Layer ${layer.layerId} already exists" }
    layers.add(layer)
    layer.style = this
    changed()
}

/**
 * Null when the style has no such layer or it is of another type.
 */
inline fun <reified T : Layer> Style.getLayerAs(layerId: String): T? = layers.firstOrNull { it.layerId == layerId } as? T
