/*
 * Pairs a zone with a changeable selected flag that the list adapter reads to draw each row's
 * check mark.
 */
package zone

import io.parking.core.data.zone.Zone

class ZoneSelection (private val zone: Zone, private var selected: Boolean) {
    fun getZone() : Zone {
        return this.zone
    }
    fun isSelected() : Boolean {
        return this.selected
    }
    fun setSelected(newStatus: Boolean) {
        this.selected = newStatus
    }
}
