package util

/**
 * Lets callers get the time from an injected source instead of the system clock.
 */
interface TimeProvider {
    /**
     * Get the unix time in ms, e.g the same as System.currentTimeMillis()
     */
    fun now(): Long
}
