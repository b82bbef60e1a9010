package search

/**
 * A search engine of the SDK (geocoding or search-box API).
 */
interface SearchEngine
