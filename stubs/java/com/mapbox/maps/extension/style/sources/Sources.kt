// Stand-in for the Mapbox Maps SDK v10 style source extensions (not served by any registry).
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

abstract class Source(val sourceId: String) {
    internal var style: Style? = null
}

/**
 * Fails when the style already has a source with this id.
 */
fun Style.addSource(source: Source) {
    check(source.sourceId !in sources) { "Source ${source.sourceId} already exists" }
    sources[source.sourceId] = source
    source.style = this
    changed()
}

fun Style.getSource(sourceId: String): Source? = sources[sourceId]

/**
 * Null when the style has no such source or it is of another type.
 */
inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = getSource(sourceId) as? T
