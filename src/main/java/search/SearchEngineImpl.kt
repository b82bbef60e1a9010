/*
 * Declares the search engine type that joins BaseSearchEngine with the SearchEngine interface. It
 * holds the API type, core engine, HTTP error cache, context provider, result factory and executor
 * given at construction.
 */
package search

import com.mapbox.search.internal.bindgen.SearchEngineInterface
import engine.BaseSearchEngine
import network.HttpErrorsCache
import result.SearchResultFactory
import java.util.concurrent.ExecutorService

internal class SearchEngineImpl(
    private val apiType: SearchApiType,
    private val coreEngine: SearchEngineInterface,
    private val httpErrorsCache: HttpErrorsCache,
    private val requestContextProvider: RequestContextProvider,
    private val searchResultFactory: SearchResultFactory,
    private val engineExecutorService: ExecutorService
) : BaseSearchEngine(), SearchEngine
