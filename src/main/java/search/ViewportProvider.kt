/*
 * Declares a contract for anything that exposes a viewport as a BoundingBox.
 */
package search

import com.mapbox.geojson.BoundingBox

interface ViewportProvider {
    val viewport: BoundingBox
}
