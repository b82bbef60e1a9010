// Stand-in for the Mapbox Maps SDK v10 SymbolLayer and its DSL (not served by any registry): an icon
// per point feature, scaled by the icon size and tinted with the icon colour, limited by a filter.
package com.mapbox.maps.extension.style.layers.generated

import android.graphics.Color
import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

interface SymbolLayerDsl {
    fun iconImage(iconImage: String): SymbolLayer
    fun iconSize(iconSize: Double): SymbolLayer
    fun iconColor(iconColor: Int): SymbolLayer
    fun iconColor(iconColor: Expression): SymbolLayer
    fun filter(filter: Expression): SymbolLayer
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId), SymbolLayerDsl {
    internal var image: String? = null
    internal var size = 1.0
    internal var filter: Expression? = null
    private var color: Any? = null

    override fun iconImage(iconImage: String) = update { image = iconImage }
    override fun iconSize(iconSize: Double) = update { size = iconSize }
    override fun iconColor(iconColor: Int) = update { color = iconColor }
    override fun iconColor(iconColor: Expression) = update { color = iconColor }
    override fun filter(filter: Expression) = update { this.filter = filter }

    /**
     * An expression colour is evaluated for the feature; one that gives no valid colour is null.
     */
    internal fun colorFor(feature: Feature): Int? = when (val c = color) {
        is Int -> c
        is Expression -> runCatching { Color.parseColor(c.evaluate(feature.properties()) as String) }.getOrNull()
        else -> null
    }

    private fun update(change: () -> Unit): SymbolLayer {
        change()
        style?.changed()
        return this
    }
}

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayerDsl.() -> Unit): SymbolLayer =
    SymbolLayer(layerId, sourceId).apply(block)
