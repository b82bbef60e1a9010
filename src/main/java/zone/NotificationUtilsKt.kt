package zone

import androidx.core.text.HtmlCompat
import overlay.ConfigItem
import app.sorting.NotificationComparator
import com.parkgenius.ParkGenius.R
import io.parking.core.data.zone.Notification
import parking.reducer.EntryFragment

/**
 * Shows the [Notification]s that have a non-empty message in the zone notification ribbon.
 *
 * If [combineMessages] is set and there is more than 1 such notification, their messages are joined with "<br>"
 * and the joined string is set as the message of the first notification after sorting.
 *
 * Ex:
 * n1: Garage may be full
 * n2: Use this garage for entry only
 *
 * The first notification will show "Garage may be full<br>Use this garage for entry only"
 */

internal fun EntryFragment.showNotifications(
    notifications: List<Notification>,
    notificationType: EntryFragment.MessageType = EntryFragment.MessageType.DEFAULT,
    combineMessages: Boolean = false
) {
    // Notifications with an empty message are dropped first. They never add an empty "<br>"
    // segment and never get a ribbon item.
    var notificationsToShow: List<Notification> = notifications.filter { it.message.isNotEmpty() }
    // With zero or one notification nothing is joined, and the list is shown as it is.
    if (combineMessages && notificationsToShow.size > 1) {
        var accum = ""
        // Messages are joined in incoming order, before sorting. Ex: messages "A" and "B" become
        // "A<br>B".
        notificationsToShow.map {
            if (accum == "") {
                accum += it.message
            } else {
                accum += "<br>${it.message}"
            }
        }
        // Every notification stays in the list, and only the first one after sorting has its
        // message replaced. The text is written into the Notification object itself, so the
        // caller's instance changes too.
        notificationsToShow = notificationsToShow.sortedWith(NotificationComparator(0, 0))
        val mostRecentNotification = notificationsToShow[0]
        mostRecentNotification.message = accum
    }

    applyConfigs(*notificationsToShow.map {
        // The message is parsed as HTML, so each "<br>" becomes a line break and tags are reduced
        // to plain text. The overlay shows messages alike whatever their type.
        ConfigItem(HtmlCompat.fromHtml(it.message, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
    }.toTypedArray())
}
