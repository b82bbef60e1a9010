/*
 * Tests the zone data layer on an in-memory Room database that is built fresh for each test and
 * closed after it. One test stores zones, nearby marks and availability through the zone DAO and
 * reads them back. The other runs ZoneRepository's nearby and by-number searches against a
 * BackendServer on port 18189, reached through Retrofit with the LiveData call adapter. Both DAO
 * and repository results arrive as LiveData. The await extension therefore drives the main looper
 * until a value passes the caller's check or ten seconds pass.
 */
package io.parking.core.data

import android.location.Location as DeviceLocation
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.room.Room
import backend.BackendServer
import io.parking.core.data.api.LiveDataCallAdapterFactory
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.zone.Location
import io.parking.core.data.zone.Notification
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.data.zone.ZoneService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class ParkingDataTest {
    /**
     * Replaced in each setUp and closed in tearDown, so no rows carry over between tests.
     */
    private lateinit var db: ParkingDb

    @Before
    fun setUp() {
        // allowMainThreadQueries lets the test call DAO methods directly on the test thread, where
        // Room would otherwise refuse them.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ParkingDb::class.java).allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = db.close()

    /**
     * Observes forever, then idles the main looper and sleeps 10 ms per round until done(last)
     * holds or the deadline passes. It returns the last value either way, so a timeout surfaces in
     * the caller's assertion. The observer is never removed.
     */
    private fun <T> LiveData<T>.await(done: (T?) -> Boolean): T? {
        var last: T? = null
        observeForever { last = it }
        val end = System.currentTimeMillis() + 10_000
        while (!done(last) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return last
    }

    @Test
    fun zoneDaoStoresZonesAndNearbyMarks() {
        val dao = db.zoneDao()
        val a = Zone(id = 1, number = "7", type = "lpn", paymentMethods = arrayListOf("card"),
            location = Location(city = "Charlotte", lat = 35.2, lng = -80.8), settings = Zone.Settings(smsEnabled = true))
        // Zone 2 keeps the defaults for everything but id and number, and only zone 1 is marked
        // nearby next.
        dao.insert(listOf(a, Zone(id = 2, number = "8")))
        // Only zone 1 is passed, so the nearby list read below holds id 1 alone.
        dao.updateNearby(listOf(a))

        val read = dao.findByIdAsEntity(1)!!
        assertEquals("Charlotte", read.location.city)
        assertEquals(-80.8, read.location.lng, 0.0)
        assertEquals(arrayListOf("card"), read.paymentMethods)
        // Both the nested settings and the nearby flag survive storage.
        assertTrue(read.settings.smsEnabled && read.nearby)
        assertEquals(listOf(1L), dao.getNearbyZones().await { it != null }!!.map { it.id })
        // The condition never holds, so await spends the full ten seconds and then checks that
        // findById for zone 2 still gives null.
        assertNull(dao.findById(2, System.currentTimeMillis()).await { false })

        // Availability row for zone 1: closed, one required notification, stamped with the current
        // time.
        dao.insert(ZoneAvailability(1, false, arrayListOf(Notification("closed", required = true)), System.currentTimeMillis()))
        val availability = dao.getZoneAvailability(1, 0).await { it != null }!!
        assertEquals("closed", availability.notifications!!.single().message)
    }

    @Test
    fun nearbySearchKeepsZonesWithinRadiusNearestFirst() {
        // The port is fixed and must match the base URL below; the finally block stops the server
        // even when an assertion fails.
        val server = BackendServer.start(18189)
        try {
            val service = Retrofit.Builder().baseUrl("http://127.0.0.1:18189/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .build().create(ZoneService::class.java)
            val repository = ZoneRepository(AppExecutors(), db.zoneDao(), service)
            // DeviceLocation is the platform Location, renamed on import to avoid a clash with the
            // zone Location; its provider name is empty here.
            val here = DeviceLocation("").apply { latitude = 35.2279; longitude = -80.8427 }

            // Waits past the loading emissions for a SUCCESS resource.
            val nearby = repository.getNearbyZones(here, 1000).await { it?.status == Status.SUCCESS }!!
            // Nearest first, so "1002" comes ahead of "1001" and "1003".
            assertEquals(listOf("1002", "1001", "1003"), nearby.data!!.map { it.number })

            // Number "1002" matches two zones, one in each city, in the order asserted next.
            val byNumber = repository.getZoneByNumber("1002", here, true).await { it?.status == Status.SUCCESS }!!
            assertEquals(listOf("Charlotte", "Raleigh"), byNumber.data!!.map { it.location.city })
            // After the searches, the stored zone 102 carries the nearby mark.
            assertTrue(db.zoneDao().findByIdAsEntity(102)!!.nearby)
        } finally {
            server.stop()
        }
    }
}
