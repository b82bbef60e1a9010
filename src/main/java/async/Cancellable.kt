/*
 * Represents cancelling a resource; fromFuture wraps a Future so that cancel interrupts it if it
 * is running.
 */
package async

import java.util.concurrent.Future

/**
 * A resource cancellation.
 */
interface Cancellable
{
    companion object Factory
    {
        fun fromFuture(future: Future<*>): Cancellable
        {
            return CallbackCancellable({ future.cancel(true); Unit })
        }
    }

    fun cancel()
}
