/*
 * Enumerates the eleven query types, each mapped one-to-one to a core QueryType.
 */
package search

public enum class SearchQueryType {
    COUNTRY,
    REGION,
    POSTCODE,
    DISTRICT,
    PLACE,
    LOCALITY,
    NEIGHBORHOOD,
    STREET,
    ADDRESS,
    POI,
    CATEGORY
}
