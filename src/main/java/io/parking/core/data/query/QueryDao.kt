/*
 * Room DAO for paging progress rows, one per query name and value pair.
 */
package io.parking.core.data.query

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class QueryDao {
    /**
     * REPLACE overwrites the row with the same key, which is how progress advances.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(result: QueryResult)

    @Query("SELECT * FROM query_results WHERE `query` = :query AND value = :value")
    abstract fun find(query: String, value: String): QueryResult?
}
