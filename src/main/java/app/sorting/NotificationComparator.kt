package app.sorting

import io.parking.core.data.zone.Notification

/**
 * Orders notifications required first, then by higher priority, then newest first. A
 * notification without a priority or a creation time counts as [defaultPriority] or
 * [defaultCreatedAt].
 */
class NotificationComparator(private val defaultPriority: Int, private val defaultCreatedAt: Long) : Comparator<Notification> {
    override fun compare(a: Notification, b: Notification): Int =
        compareValuesBy(b, a, { it.required }, { it.priority ?: defaultPriority }, { it.createdAt ?: defaultCreatedAt })
}
