/*
 * Runs engine searches off the main thread and keeps each returned result by id, so select can
 * build the picked place without another engine call. A waiting task on timeoutExecutor hands the
 * engine call to executor and waits at most options.timeout milliseconds. The answer or the error
 * reaches the listener on the main thread through post, which runs it only inside
 * group.runIfNotCancelled. select finds only ids that an earlier search returned.
 */
package search

import android.os.Handler
import android.os.Looper
import com.mapbox.geojson.Point
import com.mapbox.search.internal.bindgen.SearchEngineInterface
import com.mapbox.search.internal.bindgen.SearchResponse
import record.HistoryDataProvider
import records.ParkingRecord
import results.AddressFormatter
import results.NearbySuggestion
import results.SearchResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Address search as the user types: suggestions from the engine, then the place of the one
 * picked, which goes into the history.
 */
internal class SuggestionSearch(
    private val coreEngine: SearchEngineInterface,
    private val history: HistoryDataProvider,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
) {
    private val mainThread = Handler(Looper.getMainLooper())
    private val timeoutExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Both the search threads and select's caller use this map, so every access holds its lock. A
     * later result with the same id overwrites the entry.
     */
    private val responses = mutableMapOf<String, Pair<SearchResponse.Result, ResponseInfo>>()

    fun search(query: String, options: SearchOptions, listener: SearchListener): SearchTask {
        val group = CancelableGroup()
        val request = SearchRequestOptions(query, options.limit)
        val future = timeoutExecutor.submit {
            val answer = executor.submit<SearchResponse> { coreEngine.search(query, null, options.limit) }
            try {
                // A timeout throws TimeoutException and an engine failure throws
                // ExecutionException, and both go to onError.
                val response = answer.get(options.timeout.toLong(), TimeUnit.MILLISECONDS)
                val info = ResponseInfo(request, response, true)
                val suggestions = response.results.map { result ->
                    synchronized(responses) { responses[result.id] = result to info }
                    NearbySuggestion(result.id, result.name, AddressFormatter(result.address))
                }
                post(group) { listener.onSuggestions(suggestions, info) }
            } catch (e: Exception) {
                // Asks the still-running engine call to stop, by interrupt, once the wait has
                // given up.
                answer.cancel(true)
                post(group) { listener.onError(e) }
            }
        }
        group += future
        return object : SearchTask {
            override fun cancel() = group.cancel()
        }
    }

    fun select(suggestion: NearbySuggestion, listener: SearchListener) {
        // An unknown id reports onError at once on the caller's thread, not through post.
        val (result, info) = synchronized(responses) { responses[suggestion.id] } ?: run {
            listener.onError(IllegalArgumentException("unknown suggestion ${suggestion.id}"))
            return
        }
        val point = Point.fromLngLat(result.longitude, result.latitude)
        history.add(ParkingRecord(result.id, result.name, suggestion.addressFormatter, point))
        listener.onSuggestionSelected(suggestion, SearchResult(result.id, result.name, point), info)
    }

    private fun post(group: CancelableGroup, block: () -> Unit) {
        mainThread.post { group.runIfNotCancelled { finish(); block() } }
    }
}
