/*
 * Checks the session DAO on a fresh in-memory Room database. session() builds rows in zone 101
 * that differ only in id, start and end. value() drives the main looper until a LiveData gives a
 * non-null value or five seconds pass. The single test first inserts a session that has ended, one
 * that is running and one that has just started. It then replaces the active set with a one-item
 * server list and reads back the active list, the full list and one row.
 */
package io.parking.core.data.session

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.room.Room
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.zone.Zone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.OffsetDateTime

/**
 * The active sessions are the stored ones not yet ended, the one ending first first; the server's
 * active list replaces them, so a session stopped elsewhere leaves it.
 */
@RunWith(RobolectricTestRunner::class)
class SessionDataTest {
    private lateinit var db: ParkingDb

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ParkingDb::class.java).allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = db.close()

    /**
     * The end time fills two positional arguments and every later one is null; the zone carries a
     * time zone so stored times have one.
     */
    private fun session(id: Long, start: OffsetDateTime, end: OffsetDateTime) =
        Session(id, Zone(id = 101, number = "1001", timeZone = "America/New_York"), null, null, start, end, end, null, null, null, null)

    /**
     * Returns null if nothing non-null comes within five seconds; the observer stays attached.
     */
    private fun <T> value(data: LiveData<T>): T? {
        var value: T? = null
        data.observeForever { value = it }
        val end = System.currentTimeMillis() + 5000
        while (value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return value
    }

    @Test
    fun activeSessionsAreTheRunningOnesEndingFirstFirst() {
        val dao = db.sessionDao()
        val now = OffsetDateTime.now()
        // getActive takes epoch milliseconds, so now is converted once and the same instant is
        // used for every read.
        val nowMillis = now.toInstant().toEpochMilli()
        dao.insert(listOf(
            session(1, now.minusHours(2), now.minusHours(1)),
            session(2, now.minusMinutes(30), now.plusHours(1)),
            session(3, now, now.plusMinutes(20))
        ))

        // Session 1 ended an hour ago and is left out; 3 ends in 20 minutes, ahead of 2, which
        // ends in an hour.
        assertEquals(listOf(3L, 2L), value(dao.getActive(nowMillis))?.map { it.id })

        // The new active list holds session 2 only; session 3, active before, is missing from it.
        dao.replaceActive(listOf(session(2, now.minusMinutes(30), now.plusHours(1))), nowMillis)

        assertEquals(listOf(2L), value(dao.getActive(nowMillis))?.map { it.id })
        // The full list keeps the ended session 1 but no longer holds 3, and lists 2 first.
        assertEquals(listOf(2L, 1L), value(dao.getAll())?.map { it.id })
        // Comparing instants, not OffsetDateTime values, ignores any change of offset on the way
        // through storage.
        assertEquals(now.plusHours(1).toInstant(), value(dao.get(2))?.endTime?.toInstant())
    }
}
