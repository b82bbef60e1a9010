/*
 * Runs an action under a lock and returns its result.
 */
package util

interface ActionRunner {
    fun <T> runLocked(action: () -> T): T
}
