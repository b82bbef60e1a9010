package vehicle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import jurisdiction.JurisdictionModel

/**
 * Adds, edits and deletes one vehicle; holds the picked plate jurisdiction.
 */
class VehicleEditViewModel(private val repository: VehicleRepository) : ViewModel() {

    enum class ErrorStatus { SERVER, NONE }

    private val _selectedJurisdiction = MutableLiveData<JurisdictionModel?>()
    val selectedJurisdiction: LiveData<JurisdictionModel?> = _selectedJurisdiction

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _errorStatus = MutableLiveData<ErrorStatus>()
    val errorStatus: LiveData<ErrorStatus> = _errorStatus

    /**
     * Every plate jurisdiction, loaded once for picking the default one.
     */
    val jurisdictions: LiveData<Resource<List<Jurisdiction>>> by lazy { repository.getJurisdictions(null) }

    fun selectJurisdiction(jurisdiction: JurisdictionModel) {
        _selectedJurisdiction.value = jurisdiction
    }

    /**
     * Picks the state (e.g. "NC") of the country, or the country itself, unless one is picked.
     */
    fun selectDefaultJurisdiction(countryCode: String, state: String?) {
        if (_selectedJurisdiction.value != null) return
        val all = jurisdictions.value?.data ?: return
        val subdivision = state?.let { "$countryCode-$it" }
        (all.firstOrNull { subdivision != null && it.subdivision.equals(subdivision, true) }
            ?: all.firstOrNull { it.subdivision == null && it.countryCode.equals(countryCode, true) })
            ?.let { _selectedJurisdiction.value = JurisdictionModel.of(it) }
    }

    fun fetchVehicle(id: Long): LiveData<Resource<Vehicle>> = repository.get(id)

    /**
     * Saves with the picked jurisdiction; without one nothing is sent.
     */
    fun saveVehicle(nickname: String?, licensePlate: String, vehicleId: Long?): LiveData<Resource<Vehicle>> {
        val jurisdiction = _selectedJurisdiction.value ?: return MutableLiveData()
        return tracked(repository.save(nickname, licensePlate, jurisdiction.toJurisdiction(), vehicleId))
    }

    fun deleteVehicle(id: Long): LiveData<Resource<Unit>> = tracked(repository.delete(id))

    /**
     * Passes the call on and keeps loading set while it runs; a failure without an HTTP answer is
     * a server error.
     */
    private fun <T> tracked(call: LiveData<Resource<T>>): LiveData<Resource<T>> {
        val result = MediatorLiveData<Resource<T>>()
        result.addSource(call) { resource ->
            _loading.value = resource.status == Status.LOADING
            if (resource.status == Status.ERROR && (resource.error?.code ?: 500) >= 500) _errorStatus.value = ErrorStatus.SERVER
            result.value = resource
        }
        return result
    }
}
