/*
 * Provides one shared cancelable whose cancel call does nothing at all.
 */
package search

internal object NoOpCancelable : SearchCancelable {
    override fun cancel() {}
}
