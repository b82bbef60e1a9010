package search

/**
 * At most limit suggestions; timeout is how long (ms) to wait for the engine before answering
 * with an error.
 */
data class SearchOptions(val limit: Int = 10, val timeout: Int = 500)
