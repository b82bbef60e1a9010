package zonelist

import io.parking.core.data.zone.Zone

/**
 * The cards of the zone picker.
 */
object ZoneItems {
    enum class ZoneType {
        /** Asks for the location, to list nearby zones. */
        TYPE_LOCATION_REQUEST,
        TYPE_NEARBY,
        TYPE_RECENT,
        /** The typed number, when no listed zone has it: address holds the number. */
        TYPE_NO_NEARBY
    }

    data class ZoneOption(val type: ZoneType, val address: String, val zone: Zone? = null)
}
