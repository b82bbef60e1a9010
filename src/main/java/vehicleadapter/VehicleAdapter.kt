/*
 * Labels each vehicle pill with its plate. A tap on the pill without a vehicle goes to the
 * listener instead of selecting it.
 */
package vehicleadapter

import android.content.Context
import com.parkgenius.ParkGenius.R
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker.VehicleWrapper
import picker.PickerAdapter

/**
 * Vehicle pills by plate; the last pill (no vehicle) adds a vehicle instead of selecting one.
 */
class VehicleAdapter : PickerAdapter<Any?>() {

    interface Listener {
        fun onAddVehicleClick()
    }

    private var listener: Listener? = null
    private var context: Context? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        // The context is kept only from attach on; before that, the add pill's label is empty.
        context = recyclerView.context
    }

    override fun label(item: Any?): CharSequence =
        (item as VehicleWrapper).vehicle?.licensePlateNumber ?: context?.getString(R.string.add_vehicle).orEmpty()

    override fun onClick(item: Any?) {
        // The add pill skips super.onClick, so the picker's own click handling never sees it.
        if ((item as VehicleWrapper).vehicle == null) listener?.onAddVehicleClick() else super.onClick(item)
    }
}
