/*
 * Holds the repository's LiveData of all vehicles; refresh replaces it, so observers must
 * subscribe again.
 */
package app.vehicles

import androidx.lifecycle.ViewModel
import io.parking.core.data.vehicle.VehicleRepository

class VehicleListViewModel(private val repository: VehicleRepository) : ViewModel() {
    private var _vehicles = repository.getAll()

    val vehicles get() = _vehicles

    fun refresh() {
        _vehicles = repository.getAll()
    }
}
