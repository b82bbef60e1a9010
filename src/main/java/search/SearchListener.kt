/*
 * Receives the suggestions for a query, the results resolved for one suggestion, and the single
 * result of a selected suggestion, each with response info, or else an exception.
 */
package search

import results.NearbySuggestion
import results.SearchResult

/**
 * Answers of a [SuggestionSearch], on the main thread.
 */
internal interface SearchListener {
    fun onSuggestions(suggestions: List<NearbySuggestion>, responseInfo: ResponseInfo)

    fun onResults(suggestion: NearbySuggestion, results: List<SearchResult>, responseInfo: ResponseInfo)

    fun onSuggestionSelected(suggestion: NearbySuggestion, result: SearchResult, responseInfo: ResponseInfo)

    fun onError(exception: Exception)
}
