package vehicle

import io.parking.core.data.vehicle.Vehicle

/**
 * A vehicle as one line: its nickname and plate, or the plate alone.
 */
object PlateFormatter {
    fun format(vehicle: Vehicle): String =
        if (vehicle.nickname.isNullOrBlank()) vehicle.licensePlateNumber else "${vehicle.nickname} (${vehicle.licensePlateNumber})"
}
