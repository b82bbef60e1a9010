package app.session

import android.content.Context
import android.text.format.DateFormat
import android.view.View
import com.parkgenius.ParkGenius.R
import io.parking.core.data.session.Session
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * View and time helpers of the session cards.
 */
object ViewUtils {

    /**
     * The session ending first comes first.
     */
    fun sortSessions(sessions: List<Session>): MutableList<Session> = sessions.sortedBy { it.endTime.toInstant() }.toMutableList()

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * "9:00 AM - 11:00 AM" (or 24-hour times where the device uses them), in the start's offset.
     */
    fun formatTimeRange(start: OffsetDateTime, context: Context, end: OffsetDateTime): CharSequence? {
        val formatter = DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a")
        return "${start.format(formatter)} - ${end.atZoneSameInstant(start.offset).format(formatter)}"
    }

    /**
     * What is left from now to end, e.g. "1 h 05 min left"; under a minute "less than 1 min left".
     */
    fun formatTimeLeft(now: OffsetDateTime, context: Context, end: OffsetDateTime): String {
        val minutes = Duration.between(now, end).toMinutes()
        return when {
            minutes < 1 -> context.getString(R.string.time_left_under_minute)
            minutes < 60 -> context.getString(R.string.time_left_minutes, minutes)
            else -> context.getString(R.string.time_left_hours, minutes / 60, minutes % 60)
        }
    }
}
