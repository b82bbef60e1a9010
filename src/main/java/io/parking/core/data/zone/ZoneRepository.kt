package io.parking.core.data.zone

import android.location.Location as DeviceLocation
import androidx.lifecycle.LiveData
import androidx.lifecycle.map

import io.parking.core.data.AppExecutors
import io.parking.core.data.CachePolicy
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse

/**
 * Zones from the server, kept in the database: a zone for a day, its availability for a minute.
 * Nearby and number searches always ask the server and serve what the database then holds.
 */
class ZoneRepository(
    private val appExecutors: AppExecutors,
    private val dao: ZoneDao,
    private val service: ZoneService
) {

    fun getZoneById(id: Long): LiveData<Resource<Zone>> {
        return object : NetworkBoundResource<Zone, Zone>(appExecutors) {
            override fun saveCallResult(item: Zone) = save(listOf(item))

            override fun shouldFetch(data: Zone?): Boolean = data == null

            override fun loadFromDb(): LiveData<Zone> = dao.findById(id, cachePolicy.minValidTime())

            override fun createCall(): LiveData<ApiResponse<Zone>> = service.getZone(id)
        }.asLiveData()
    }

    fun getZoneAvailability(id: Long): LiveData<Resource<ZoneAvailability>> {
        return object : NetworkBoundResource<ZoneAvailability, ZoneAvailability>(appExecutors, CachePolicy.MINUTE) {
            override fun saveCallResult(item: ZoneAvailability) {
                item.id = id
                item.updated = System.currentTimeMillis()
                dao.insert(item)
            }

            override fun shouldFetch(data: ZoneAvailability?): Boolean = data == null

            override fun loadFromDb(): LiveData<ZoneAvailability> = dao.getZoneAvailability(id, cachePolicy.minValidTime())

            override fun createCall(): LiveData<ApiResponse<ZoneAvailability>> = service.getZoneAvailability(id)
        }.asLiveData()
    }

    /**
     * Zones with this number, nearest to location first when one is given. The server is asked
     * unless fetch is false (the stored zones may be only the nearby ones); then stored zones of
     * the day are served as they are.
     */
    fun getZoneByNumber(number: String, location: DeviceLocation?, fetch: Boolean?): LiveData<Resource<List<Zone>>> {
        return object : NetworkBoundResource<List<Zone>, List<Zone>>(appExecutors) {
            override fun saveCallResult(item: List<Zone>) = save(item)

            override fun shouldFetch(data: List<Zone>?): Boolean = fetch != false || data.isNullOrEmpty()

            override fun loadFromDb(): LiveData<List<Zone>> =
                dao.findByNumber(number, cachePolicy.minValidTime()).map { it.sortedByDistance(location) }

            override fun createCall(): LiveData<ApiResponse<List<Zone>>> =
                service.getZonesByNumber(number, location?.latitude, location?.longitude)
        }.asLiveData()
    }

    /**
     * Zones within radius metres (the server's default when null) of location, nearest first.
     */
    fun getNearbyZones(location: DeviceLocation, radius: Int? = null): LiveData<Resource<List<Zone>>> {
        return object : NetworkBoundResource<List<Zone>, List<Zone>>(appExecutors) {
            override fun saveCallResult(item: List<Zone>) = dao.updateNearby(item)

            override fun shouldFetch(data: List<Zone>?): Boolean = true

            override fun loadFromDb(): LiveData<List<Zone>> = dao.getNearbyZones().map { it.sortedByDistance(location) }

            override fun createCall(): LiveData<ApiResponse<List<Zone>>> =
                service.getNearbyZones(location.latitude, location.longitude, radius)
        }.asLiveData()
    }

    /**
     * Stamps the zones with the write time and keeps the nearby mark they already had.
     */
    private fun save(zones: List<Zone>) {
        val now = System.currentTimeMillis()
        zones.forEach {
            it.nearby = dao.getZoneById(it.id)?.nearby ?: false
            it.updated = now
        }
        dao.insert(zones)
    }

    /**
     * Nearest first, each zone with its distance from location.
     */
    private fun List<Zone>.sortedByDistance(location: DeviceLocation?): List<Zone> {
        if (location == null) return this
        val distance = FloatArray(1)
        forEach {
            DeviceLocation.distanceBetween(location.latitude, location.longitude, it.location.lat, it.location.lng, distance)
            it.distance = distance[0]
        }
        return sortedBy { it.distance }
    }
}
