package result

import com.mapbox.geojson.Point
import com.mapbox.search.internal.bindgen.SearchResponse
import results.SearchResult

/**
 * Turns an engine answer into a [SearchResult].
 */
class SearchResultFactory {
    fun create(result: SearchResponse.Result): SearchResult =
        SearchResult(result.id, result.name, Point.fromLngLat(result.longitude, result.latitude))
}
