/*
 * add drops any record with the same id, puts the new one at the front and trims the tail to
 * maxSize; fetch hands back a copy taken under the same lock.
 */
package record

import records.ParkingRecord
import search.DataCallback

/**
 * The places picked from searches, newest first, each once.
 */
class HistoryDataProvider(private val maxSize: Int = 10) : DataProvider {
    private val records = mutableListOf<ParkingRecord>()

    @Synchronized
    fun add(record: ParkingRecord) {
        records.removeAll { it.id == record.id }
        records.add(0, record)
        while (records.size > maxSize) records.removeAt(records.size - 1)
    }

    override fun fetch(callback: DataCallback<List<ParkingRecord>>) {
        callback.onComplete(synchronized(this) { records.toList() })
    }
}
