// Stand-in for the Mapbox Search SDK core bindings (not served by any registry): the search engine
// answers from a small local list of places around the app's default map centre, matching every
// word of the query against each place's name and address.
package com.mapbox.search.internal.bindgen

import java.io.Serializable

enum class ApiType { GEOCODING, SBS }

enum class QueryType {
    COUNTRY, REGION, POSTCODE, DISTRICT, PLACE, LOCALITY, NEIGHBORHOOD, STREET, ADDRESS, POI, CATEGORY
}

data class SearchResponse(val query: String, val results: List<Result>) : Serializable {
    data class Result(
        val id: String,
        val name: String,
        val address: String,
        val type: QueryType,
        val longitude: Double,
        val latitude: Double
    ) : Serializable
}

class SearchEngineInterface {
    /**
     * Case-insensitive; a blank query finds nothing, and null types allow every type.
     */
    fun search(query: String, types: List<QueryType>?, limit: Int): SearchResponse {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = PLACES.filter { place ->
            val text = "${place.name} ${place.address}".lowercase()
            words.isNotEmpty() && (types == null || place.type in types) && words.all { it in text }
        }
        return SearchResponse(query, found.take(limit))
    }

    private companion object {
        val PLACES = listOf(
            SearchResponse.Result("place.1", "Uptown Transit Center", "310 E Trade St, Charlotte, NC 28202", QueryType.POI, -80.8395, 35.2262),
            SearchResponse.Result("place.2", "Convention Center", "501 S College St, Charlotte, NC 28202", QueryType.POI, -80.8440, 35.2218),
            SearchResponse.Result("place.3", "Main Library", "310 N Tryon St, Charlotte, NC 28202", QueryType.POI, -80.8402, 35.2293),
            SearchResponse.Result("address.1", "600 E 4th St", "600 E 4th St, Charlotte, NC 28202", QueryType.ADDRESS, -80.8367, 35.2205),
            SearchResponse.Result("street.1", "N Tryon St", "N Tryon St, Charlotte, NC", QueryType.STREET, -80.8386, 35.2301),
            SearchResponse.Result("neighborhood.1", "South End", "Charlotte, NC", QueryType.NEIGHBORHOOD, -80.8587, 35.2123),
            SearchResponse.Result("neighborhood.2", "NoDa", "Charlotte, NC", QueryType.NEIGHBORHOOD, -80.8106, 35.2470),
            SearchResponse.Result("place.4", "Charlotte", "North Carolina, United States", QueryType.PLACE, -80.8431, 35.2271)
        )
    }
}
