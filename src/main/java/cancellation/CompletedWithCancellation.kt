/*
 * Pairs a result with a callback run on cancellation.
 */
package cancellation

internal data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
