package network

/**
 * The last HTTP error of each request, for error reports.
 */
class HttpErrorsCache {
    private val errors = mutableMapOf<String, Int>()

    fun put(requestId: String, code: Int) {
        errors[requestId] = code
    }

    fun get(requestId: String): Int? = errors[requestId]
}
