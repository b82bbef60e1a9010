package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.payments.toResource

/**
 * The user's vehicles: served from the database, refreshed from the server on every load; adds,
 * edits and deletes go to the server first and are stored once it answers.
 */
class VehicleRepository(
    private val appExecutors: AppExecutors,
    private val dao: VehicleDao,
    private val service: VehicleService
) {

    fun getAll(): LiveData<Resource<List<Vehicle>>> =
        object : NetworkBoundResource<List<Vehicle>, List<Vehicle>>(appExecutors) {
            override fun saveCallResult(item: List<Vehicle>) = dao.replaceAll(item)

            override fun shouldFetch(data: List<Vehicle>?) = true

            override fun loadFromDb() = dao.getAll()

            override fun createCall() = service.getAll()
        }.asLiveData()

    fun get(id: Long): LiveData<Resource<Vehicle>> =
        object : NetworkBoundResource<Vehicle, Vehicle>(appExecutors) {
            override fun saveCallResult(item: Vehicle) = dao.insert(item)

            override fun shouldFetch(data: Vehicle?) = true

            override fun loadFromDb() = dao.get(id)

            override fun createCall() = service.get(id)

            // A vehicle deleted elsewhere leaves the stored copy too.
            override fun onFetchFailed() {
                if ((apiResponse as? ApiErrorResponse)?.code == 404) appExecutors.diskIO().execute { dao.delete(id) }
            }
        }.asLiveData()

    fun getJurisdictions(country: String?): LiveData<Resource<List<Jurisdiction>>> = service.getJurisdictions(country).toResource()

    /**
     * Adds a vehicle when id is null, otherwise changes that vehicle.
     */
    fun save(nickname: String?, licensePlateNumber: String, jurisdiction: Jurisdiction, id: Long?): LiveData<Resource<Vehicle>> {
        val request = VehicleService.VehicleRequest(nickname, licensePlateNumber, jurisdiction)
        return store(if (id == null) service.create(request) else service.update(id, request)) { it?.let { vehicle -> dao.insert(vehicle) } }
    }

    fun delete(id: Long): LiveData<Resource<Unit>> = store(service.delete(id)) { dao.delete(id) }

    /**
     * Passes the call's result on once [save] has written it on the disk thread.
     */
    private fun <T> store(call: LiveData<ApiResponse<T>>, save: (T?) -> Unit): LiveData<Resource<T>> {
        val result = MediatorLiveData<Resource<T>>()
        val source = call.toResource()
        result.addSource(source) { resource ->
            if (resource.status == Status.SUCCESS) {
                appExecutors.diskIO().execute {
                    save(resource.data)
                    result.postValue(resource)
                }
            } else {
                result.value = resource
            }
        }
        return result
    }
}
