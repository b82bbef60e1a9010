/*
 * Filterable picker of vehicles, each wrapped in a VehicleWrapper, with one extra wrapper that has
 * no vehicle appended at the end. It registers itself as the VehicleAdapter's listener and relays
 * add-vehicle clicks to the picker listener, which must then be a VehicleListener. Filtering keeps
 * only wrappers whose plate equals the filter text exactly.
 */
package io.parking.core.ui.widgets.picker.vehicle

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import animators.PickerItemAnimators
import io.parking.core.data.vehicle.Vehicle
import itemanimators.FilteredItemAnimator
import itemanimators.PlainItemAnimator
import picker.FilterablePicker
import picker.PickerContracts
import vehicleadapter.VehicleAdapter
import app.styleable.ViewIds

class VehiclePicker(context: Context, attrs: AttributeSet) : FilterablePicker(context, attrs), VehicleAdapter.Listener {

    init {
        adapter = VehicleAdapter()
        (adapter as VehicleAdapter?)?.setListener(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = PickerItemAnimators.create()
    }

    /**
     * A listener of any other type makes the cast throw; a null listener drops the click.
     */
    override fun onAddVehicleClick() {
        (getListener() as VehicleListener?)?.onAddVehicleClick()
    }

    override fun filter(items: List<*>?, filterText: String?): List<*>? {
        if (findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator is FilteredItemAnimator) {
            findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = PlainItemAnimator()
        }

        return items?.filter {
            val wrapper = it as VehicleWrapper
            // The trailing wrapper has a null vehicle, so it never matches any filter text.
            filterText != null && wrapper.vehicle?.licensePlateNumber == filterText
        }
    }

    fun setVehicles(vehicles: List<Vehicle>) {
        val dataSet = mutableListOf<VehicleWrapper>()
        dataSet.addAll(vehicles.map { item -> VehicleWrapper(item, id = item.id) })
        // Trailing entry without a vehicle
        dataSet.addAll(listOf(VehicleWrapper()))

        setItems(dataSet)
    }

    /**
     * id defaults to the vehicle's id, or -1 when there is no vehicle.
     */
    data class VehicleWrapper(val vehicle: Vehicle? = null, val id: Long = vehicle?.id ?: -1)

    interface VehicleListener : PickerContracts.AmountPickerListener<VehicleWrapper> {
        fun onAddVehicleClick()
    }
}
