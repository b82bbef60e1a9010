/*
 * Room access for cached spaces and space availability. Most reads drop rows whose updated time is
 * not after a caller-given cutoff, so stale rows look missing. The zone-aware inserts stamp zoneId
 * and the current time on each space before delegating to the BaseDao insert.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import io.parking.core.data.BaseDao

@Dao
abstract class SpaceDao : BaseDao<Space> {
    @Query("SELECT * FROM spaces WHERE zone_id = :zoneId AND updated > :minValidTime")
    abstract fun getAll(zoneId: Long, minValidTime: Long): LiveData<List<Space>>
    @Query("SELECT * FROM spaces WHERE id = :spaceId AND updated > :minValidTime LIMIT 1")
    abstract fun getSpace(spaceId: Long, minValidTime: Long): LiveData<Space>
    /**
     * Unlike the other reads, this has no updated cutoff, so it returns rows of any age.
     */
    @Query("SELECT * FROM spaces WHERE zone_id = :zoneId AND number = :number LIMIT 1")
    abstract fun getSpaceByNumber(zoneId: Long, number: String): LiveData<Space>
    @Query("SELECT * FROM space_availability WHERE id = :spaceId AND updated > :minValidTime LIMIT 1")
    abstract fun getSpaceAvailability(spaceId: Long, minValidTime: Long): LiveData<SpaceAvailability>
    /**
     * Clears only the spaces table and leaves space_availability untouched.
     */
    @Query("DELETE FROM spaces")
    abstract fun deleteAll()
    /**
     * REPLACE means a newer availability row for the same id overwrites the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(item: SpaceAvailability)

    @Transaction
    open fun insert(zoneId: Long, space: Space): Long {
        space.zoneId = zoneId
        space.updated = System.currentTimeMillis()
        return insert(space)
    }

    @Transaction
    open fun insert(zoneId: Long, vararg space: Space): Array<Long> {
        space.forEach {
            it.zoneId = zoneId
            // Each space reads the clock separately, so timestamps within one batch can differ
            // slightly.
            it.updated = System.currentTimeMillis()
        }
        return insert(*space)
    }


}
