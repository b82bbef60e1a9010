package record

import records.ParkingRecord
import search.DataCallback

/**
 * Places the user marked; none can be marked in this app, so it stays empty.
 */
class FavoritesDataProvider : DataProvider {
    override fun fetch(callback: DataCallback<List<ParkingRecord>>) = callback.onComplete(emptyList())
}
