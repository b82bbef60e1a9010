package records

import com.mapbox.geojson.Point
import results.AddressFormatter

/**
 * A place kept in the search history.
 */
data class ParkingRecord(
    val id: String,
    val name: String,
    val addressFormatter: AddressFormatter?,
    val point: Point?
)
