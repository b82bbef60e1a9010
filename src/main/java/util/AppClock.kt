package util

import org.threeten.bp.OffsetDateTime

/**
 * The app's wall clock, in the device's offset.
 */
object AppClock {
    fun now(): OffsetDateTime = OffsetDateTime.now()
}
