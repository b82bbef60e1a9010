/*
 * Cancels by running the given lambda; each call to cancel runs it again.
 */
package async

 class CallbackCancellable(private val cancellation: () -> Unit) : Cancellable
{
    override fun cancel()
    {
        cancellation()
    }
}
