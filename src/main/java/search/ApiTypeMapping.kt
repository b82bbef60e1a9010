/*
 * Maps each platform SearchApiType constant to its matching core ApiType constant.
 */
package search

import com.mapbox.search.internal.bindgen.ApiType

internal fun SearchApiType.toCoreApiType(): ApiType {
    return when (this) {
        SearchApiType.GEOCODING -> ApiType.GEOCODING
        SearchApiType.SBS -> ApiType.SBS
    }
}
