package io.parking.core.data

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * The writes every entity DAO shares. Inserts replace a row with the same primary key.
 */
interface BaseDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: T): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg item: T): Array<Long>

    @Update
    fun update(item: T)

    @Delete
    fun delete(item: T)
}
