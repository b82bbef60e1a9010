/*
 * Shows where a parking session is and when it ends: the labelled zone name, zone number and space
 * or plate, plus an end time printed in the zone's timezone. The timezone and the end time come
 * through separate setters that each store their value and redraw, so they may arrive in either
 * order and the latest pair is shown.
 */
package io.parking.core.ui.widgets.time

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.styleable.ViewIds
import app.ui.dialog.LocaleHelper
import com.parkgenius.ParkGenius.R
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * Where and until when: zone name and number, space or plate, and the end time in the zone's
 * timezone.
 */
class TimeView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var timezone: String? = null
    private var endTime: OffsetDateTime? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_time, this, true)
    }

    /**
     * Looks the TextView up by id in the inflated view_time layout on every call, so each ViewIds
     * id used here must name a TextView in that layout.
     */
    private fun text(id: Int, value: String) {
        findViewById<TextView>(id).text = value
    }

    fun setZoneNameLabel(label: String) = text(ViewIds.zoneNameLabel, label)

    fun setZoneName(name: String) = text(ViewIds.zoneName, name)

    fun setZoneNumberLabel(label: String) = text(ViewIds.zoneNumberLabel, label)

    fun setZoneNumber(number: String) = text(ViewIds.zoneNumber, number)

    fun setSpaceOrLPNlabel(label: String) = text(ViewIds.spaceOrLPNLabel, label)

    fun setSpaceOrLPN(value: String) = text(ViewIds.spaceOrLPN, value)

    fun setTimezone(timezone: String?) {
        this.timezone = timezone
        showEndTime()
    }

    fun setEndTime(endTime: OffsetDateTime?) {
        this.endTime = endTime
        showEndTime()
    }

    private fun showEndTime() {
        // A null or unknown zone id (ZoneId.of throws) falls back to the device zone, and a null
        // endTime blanks the field. The pattern prints the short weekday, the 12-hour time and
        // AM/PM in the LocaleHelper locale.
        val zone = timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        text(ViewIds.endTime, endTime?.atZoneSameInstant(zone)
            ?.format(DateTimeFormatter.ofPattern("EEE h:mm a", LocaleHelper.getLocale(context))) ?: "")
    }
}
