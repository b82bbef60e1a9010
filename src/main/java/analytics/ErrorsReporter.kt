/*
 * Receives errors to report, one throwable per onError call.
 */
package analytics

interface ErrorsReporter {
    fun onError(throwable: Throwable)
}
