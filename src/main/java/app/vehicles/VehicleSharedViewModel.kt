/*
 * Holds a vehicle id and a loading flag shared between screens.
 */
package app.vehicles

import androidx.lifecycle.ViewModel
import app.ui.dialog.SingleLiveEvent

class VehicleSharedViewModel : ViewModel() {
    var vehicleId: Long? = null
    val loading = SingleLiveEvent<Boolean>()
}
