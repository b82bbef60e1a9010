/*
 * Delivers an asynchronous result of type T, or an exception instead.
 */
package search

interface DataCallback<T> {
    fun onComplete(result: T)

    fun onError(exception: Exception)
}
