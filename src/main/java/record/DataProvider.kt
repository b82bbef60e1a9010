package record

import records.ParkingRecord
import search.DataCallback

/**
 * Records kept on the device (history, favorites).
 */
interface DataProvider {
    fun fetch(callback: DataCallback<List<ParkingRecord>>)
}
