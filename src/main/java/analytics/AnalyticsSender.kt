package analytics

/**
 * Where the search reports what was searched and picked; this app sends nothing.
 */
interface AnalyticsSender {
    fun send(event: String)
}
