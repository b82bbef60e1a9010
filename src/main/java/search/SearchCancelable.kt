/*
 * Lets a caller cancel a search it has started.
 */
package search

interface SearchCancelable {
    fun cancel()
}
