package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * The sessions table. A session is stored whole, as its JSON in the data column, next to its id
 * and its start and end times in epoch milliseconds, which the queries sort and filter on.
 */
@Dao
abstract class SessionDao {
    @Query("SELECT * FROM sessions WHERE endTime > :now ORDER BY endTime ASC")
    abstract fun getActive(now: Long): LiveData<List<Session>>

    @Query("SELECT * FROM sessions ORDER BY startTime DESC")
    abstract fun getAll(): LiveData<List<Session>>

    @Query("SELECT * FROM sessions WHERE id = :id LIMIT 1")
    abstract fun get(id: Long): LiveData<Session>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(session: Session)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(sessions: List<Session>)

    @Query("DELETE FROM sessions WHERE endTime > :now")
    abstract fun deleteActive(now: Long)

    @Query("DELETE FROM sessions")
    abstract fun deleteAll()

    /**
     * The server's active list replaces the stored active sessions, so one stopped elsewhere stops
     * showing as active here.
     */
    @Transaction
    open fun replaceActive(sessions: List<Session>, now: Long) {
        deleteActive(now)
        insert(sessions)
    }

    @Transaction
    open fun replaceAll(sessions: List<Session>) {
        deleteAll()
        insert(sessions)
    }
}
