/*
 * Returns the system clock in milliseconds.
 */
package util

class SystemTimeProvider : TimeProvider {
    override fun now() = System.currentTimeMillis()
}
