package results

/**
 * A place the search suggests for the typed text; selecting it gives its [SearchResult].
 */
data class NearbySuggestion(val id: String, val name: String, val addressFormatter: AddressFormatter?)
