/*
 * Turns a single zone id into two repository streams, one for zone details and one for
 * availability. Both switchMap on the same id, so a new id drops the previous id's sources and
 * starts fresh ones. A null id yields AbsentLiveData.
 */
package zone.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneRepository

class ZoneViewModel(repository: ZoneRepository) : ViewModel() {
    private val zoneId: MutableLiveData<Long?> = MutableLiveData()
    val zone: LiveData<Resource<Zone>>
    val availability: LiveData<Resource<ZoneAvailability>>

    init {
        zone = Transformations.switchMap(zoneId) { id -> if (id == null) AbsentLiveData.create() else repository.getZoneById(id) }
        availability = Transformations.switchMap(zoneId) { id -> if (id == null) AbsentLiveData.create() else repository.getZoneAvailability(id) }
    }

    fun setZoneId(id: Long) {
        // postValue delivers later on the main thread, so this can be called from any thread. If
        // several posts happen before delivery, only the last one is kept.
        zoneId.postValue(id)
    }
}
