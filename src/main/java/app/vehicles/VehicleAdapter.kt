/*
 * Shows vehicles as rows in a RecyclerView through DiffListAdapter, with diffCallback deciding
 * which rows are added, moved or redrawn when a new list arrives. onCreateViewHolder inflates a
 * row layout, and onBindViewHolder passes the vehicle at that position to VehicleViewHolder.bind.
 * bind fills the title and plate text and wires a click on the row to itemsSubject.
 */
package app.vehicles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.parkgenius.ParkGenius.R
import io.parking.core.data.vehicle.Vehicle
import app.styleable.ViewIds
import app.ui.DiffListAdapter

class VehicleAdapter : DiffListAdapter<Vehicle, VehicleAdapter.VehicleViewHolder>(diffCallback) {

    override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_vehicle_list_item, parent, false)

        return VehicleViewHolder(view)
    }

    inner class VehicleViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up on every bind, and the click listener is replaced each time, so it
         * always carries the vehicle currently bound to this row.
         */
        fun bind(item: Vehicle) = with(itemView) {
            // Without a usable nickname the jurisdiction is shown instead
            findViewById<TextView>(ViewIds.vehicleTitle).text =
                if (item.nickname.isNullOrBlank()) "${item.jurisdiction.name}, ${item.jurisdiction.countryCode}"
                else item.nickname

            findViewById<TextView>(ViewIds.licensePlate).text = item.licensePlateNumber

            findViewById<ConstraintLayout>(ViewIds.vehicleItem).setOnClickListener { onItemClick(item, it) }
        }

        private fun onItemClick(item: Vehicle, view: View) {
            itemsSubject.onNext(item)
        }
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<Vehicle>() {
            override fun areItemsTheSame(oldItem: Vehicle, newItem: Vehicle): Boolean {
                // Rows are matched by id alone, so a vehicle whose plate or nickname changes keeps
                // its row and is rebound instead of being removed and inserted.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Vehicle, newItem: Vehicle): Boolean {
                // Any difference reported by Vehicle's equals causes the row to be rebound.
                return oldItem == newItem
            }
        }
    }
}
