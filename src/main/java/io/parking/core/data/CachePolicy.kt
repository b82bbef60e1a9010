package io.parking.core.data

/**
 * How long a stored row stays valid.
 */
enum class CachePolicy(private val maxAgeMillis: Long) {
    MINUTE(60_000L),
    HOUR(3_600_000L),
    DAY(86_400_000L),
    WEEK(604_800_000L);

    /**
     * The oldest `updated` time that still counts as valid now.
     */
    fun minValidTime(): Long = System.currentTimeMillis() - maxAgeMillis
}
