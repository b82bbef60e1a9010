package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * The vehicles table: one row per vehicle, its jurisdiction in three columns of its own.
 */
@Dao
abstract class VehicleDao {
    @Query("SELECT * FROM vehicles ORDER BY id ASC")
    abstract fun getAll(): LiveData<List<Vehicle>>

    @Query("SELECT * FROM vehicles WHERE id = :id LIMIT 1")
    abstract fun get(id: Long): LiveData<Vehicle>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vehicle: Vehicle)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vehicles: List<Vehicle>)

    @Query("DELETE FROM vehicles WHERE id = :id")
    abstract fun delete(id: Long)

    @Query("DELETE FROM vehicles")
    abstract fun deleteAll()

    /**
     * The server's list replaces the stored one, so a vehicle removed elsewhere goes here too.
     */
    @Transaction
    open fun replaceAll(vehicles: List<Vehicle>) {
        deleteAll()
        insert(vehicles)
    }
}
