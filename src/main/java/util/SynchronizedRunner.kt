/*
 * Runs each action while holding the given lock object.
 */
package util

class SynchronizedRunner(private val lock: Any = Any()) : ActionRunner {
    override fun <T> runLocked(action: () -> T) = synchronized(lock, action)
}
