/*
 * Room access to the zones and zones_availability tables. It offers plain REPLACE inserts, a
 * transactional refresh of the nearby set, and LiveData queries. Several queries accept only rows
 * written after minTime, so a stale row reads as absent.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class ZoneDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(zones: List<Zone>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(zone: Zone)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(zoneAvailability: ZoneAvailability)

    @Query("DELETE FROM zones")
    abstract fun deleteAllZones()

    @Query("UPDATE zones SET nearby = 0")
    abstract fun clearNearbyZones()

    /**
     * The given zones become the only nearby ones, stamped with the write time.
     */
    @Transaction
    open fun updateNearby(zones: List<Zone>) {
        // Clearing first means zones missing from the new search lose the nearby mark but keep
        // their rows.
        clearNearbyZones()
        // One timestamp serves the whole batch. The minTime queries compare against it strictly:
        // rows stamped 1000 match minTime 999 but not 1000.
        val now = System.currentTimeMillis()
        zones.forEach {
            it.nearby = true
            it.updated = now
        }
        // REPLACE overwrites rows with the same id, so the fresh data, the nearby flag and the new
        // stamp take the place of the stored ones.
        insert(zones)
    }

    @Query("SELECT * From zones ORDER BY number ASC ")
    abstract fun getAll(): LiveData<List<Zone>>

    @Query("SELECT * FROM zones WHERE id = :id")
    abstract fun findByIdAsEntity(id: Long): Zone?

    @Query("SELECT * FROM zones WHERE id = :id AND updated > :minTime")
    abstract fun findById(id: Long, minTime: Long): LiveData<Zone>

    @Query("SELECT * FROM zones WHERE id = :id")
    abstract fun getZoneById(id: Long): Zone?

    @Query("SELECT * FROM zones_availability WHERE id = :zoneId AND isOpen IS NOT NULL AND updated > :minTime LIMIT 1")
    abstract fun getZoneAvailability(zoneId: Long, minTime: Long): LiveData<ZoneAvailability>

    @Query("SELECT * From zones WHERE nearby = 1")
    abstract fun getNearbyZones(): LiveData<List<Zone>>

    /**
     * number is nullable here, but SQL's = never matches NULL, so a null number yields an empty
     * list.
     */
    @Query("SELECT * FROM zones WHERE number = :number AND updated > :minTime")
    abstract fun findByNumber(number: String?, minTime: Long): LiveData<List<Zone>>
}
