/*
 * One search answer's id, name and location, which may be null.
 */
package results

import com.mapbox.geojson.Point

data class SearchResult(val id: String, val name: String, val point: Point?)
