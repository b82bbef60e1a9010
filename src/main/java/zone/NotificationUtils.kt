package zone

import androidx.core.text.HtmlCompat
import overlay.ConfigItem
import app.sorting.NotificationComparator
import com.parkgenius.ParkGenius.R
import io.parking.core.data.zone.Notification
import parking.reducer.EntryFragment
import session.showZoneInfo

/**
 * Shows the [Notification]s that have a non-empty message in the zone notification ribbon.
 * When a ribbon item is clicked a [showZoneInfo] dialog is shown.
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
        // to plain text.
        val message = HtmlCompat.fromHtml(it.message, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        // The three types share background, text colour and click action, and differ only in
        // accent colour and icon. A click shows the zone currently selected in the view model,
        // read at click time, then dismisses the item.
        when(notificationType) {
            EntryFragment.MessageType.ERROR -> {
                ConfigItem(
                    message,
                    backgroundColorId = R.drawable.notification_background_primary,
                    accentColor = R.color.error,
                    iconRes = R.drawable.ic_warning,
                    action = {
                        showZoneInfo(viewModel.getState().value?.selectedZone)
                        it.dismiss()
                    },
                    textColor = R.color.onAccent
                )
            }
            EntryFragment.MessageType.WARNING -> {
                ConfigItem(
                    message,
                    backgroundColorId = R.drawable.notification_background_primary,
                    accentColor = R.color.warn,
                    iconRes = R.drawable.ic_warning,
                    action = {
                        showZoneInfo(viewModel.getState().value?.selectedZone)
                        it.dismiss()
                    },
                    textColor = R.color.onAccent
                )
            }
            EntryFragment.MessageType.DEFAULT -> {
                ConfigItem(
                    message,
                    backgroundColorId = R.drawable.notification_background_primary,
                    accentColor = R.color.success,
                    iconRes = R.drawable.ic_info_black_24dp,
                    action = {
                        showZoneInfo(viewModel.getState().value?.selectedZone)
                        it.dismiss()
                    },
                    textColor = R.color.onAccent
                )
            }
        }

    }.toTypedArray())
}
