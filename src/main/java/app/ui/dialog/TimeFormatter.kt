package app.ui.dialog

import android.content.Context
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * Session times as the user reads them.
 */
object TimeFormatter {
    /**
     * The end time in [zone], e.g. "5:30 PM"; empty when there is none.
     */
    fun formatEndTime(endTime: OffsetDateTime?, context: Context, zone: ZoneId): String =
        endTime?.atZoneSameInstant(zone)?.format(DateTimeFormatter.ofPattern("h:mm a", LocaleHelper.getLocale(context))) ?: ""
}
