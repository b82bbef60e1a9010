/*
 * Enumerates the two API type options, each mapped to a core ApiType.
 */
package search

public enum class SearchApiType {
    GEOCODING,
    SBS
}
