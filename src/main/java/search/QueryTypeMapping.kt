/*
 * Converts query types both ways between the platform SearchQueryType and the core QueryType, each
 * constant to its same-named constant, and applies each conversion to nullable lists.
 */
package search

import com.mapbox.search.internal.bindgen.QueryType

internal fun SearchQueryType.toCoreQueryType(): QueryType {
    // There is no else branch, so every constant needs its own case, and a new constant on either
    // side must be added here.
    return when (this) {
        SearchQueryType.COUNTRY -> QueryType.COUNTRY
        SearchQueryType.REGION -> QueryType.REGION
        SearchQueryType.POSTCODE -> QueryType.POSTCODE
        SearchQueryType.DISTRICT -> QueryType.DISTRICT
        SearchQueryType.PLACE -> QueryType.PLACE
        SearchQueryType.LOCALITY -> QueryType.LOCALITY
        SearchQueryType.NEIGHBORHOOD -> QueryType.NEIGHBORHOOD
        SearchQueryType.STREET -> QueryType.STREET
        SearchQueryType.ADDRESS -> QueryType.ADDRESS
        SearchQueryType.POI -> QueryType.POI
        SearchQueryType.CATEGORY -> QueryType.CATEGORY
    }
}

/**
 * A null list stays null rather than becoming empty, and an empty list maps to an empty list with
 * order kept.
 */
internal fun List<SearchQueryType>?.toCoreQueryTypes(): List<QueryType>? {
    return this?.map(SearchQueryType::toCoreQueryType)
}

public fun QueryType.toPlatformQueryType(): SearchQueryType {
    return when (this) {
        QueryType.COUNTRY -> SearchQueryType.COUNTRY
        QueryType.REGION -> SearchQueryType.REGION
        QueryType.POSTCODE -> SearchQueryType.POSTCODE
        QueryType.DISTRICT -> SearchQueryType.DISTRICT
        QueryType.PLACE -> SearchQueryType.PLACE
        QueryType.LOCALITY -> SearchQueryType.LOCALITY
        QueryType.NEIGHBORHOOD -> SearchQueryType.NEIGHBORHOOD
        QueryType.STREET -> SearchQueryType.STREET
        QueryType.ADDRESS -> SearchQueryType.ADDRESS
        QueryType.POI -> SearchQueryType.POI
        QueryType.CATEGORY -> SearchQueryType.CATEGORY
    }
}

/**
 * Uses the same null handling as toCoreQueryTypes, so a round trip gives back an equal list.
 */
public fun List<QueryType>?.toPlatformQueryTypes(): List<SearchQueryType>? {
    return this?.map(QueryType::toPlatformQueryType)
}
