package search

import com.mapbox.search.internal.bindgen.SearchEngineInterface
import record.DataProvider
import record.HistoryDataProvider

/**
 * Entry point of the address search: one suggestion search and one history for the app.
 */
internal object SearchProvider {
    private val history = HistoryDataProvider()

    private val suggestionSearch by lazy { SuggestionSearch(SearchEngineInterface(), history) }

    class SearchRequest(private val provider: DataProvider) {
        fun dataProvider(): DataProvider = provider
    }

    fun suggestionSearch(): SuggestionSearch = suggestionSearch

    fun searchRequest(): SearchRequest = SearchRequest(history)
}
